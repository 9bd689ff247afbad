/*
 * Edits the local alias (reserveName) of one friend, identified by the "kexinID" extra, starting
 * from the current alias in the "name" extra. On confirm, a changed, trimmed name is written to
 * the Friend, its sortKey is rebuilt, the change is saved, and RESULT_OK tells the caller to
 * refresh its view. An unchanged name closes the screen with no result, so the caller leaves its
 * view alone.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class FriendChangeName extends BaseActivity implements OnClickListener {
    private EditText nameEditText;
    private long friendId;
    /**
     * Never null after loadIntentData; a missing or empty extra is stored as "" so the equals
     * check on confirm cannot throw.
     */
    private String originalName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friend_change_name);

        initViews();
        loadIntentData();
    }

    private void initViews() {
        Button backButton = (Button) this.findViewById(R.id.friend_change_name_back_btn);
        nameEditText = (EditText) this.findViewById(R.id.friend_change_name_edittext);
        Button searchButton = (Button) this.findViewById(R.id.friend_change_name_search_btn);

        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // -1 is the fallback when the extra is missing; no friend is expected to match it, so
        // confirming a change then leaves the screen open.
        friendId = intent.getLongExtra("kexinID", -1);
        originalName = intent.getStringExtra("name");

        nameEditText.setText(originalName);
        if (!StringUtil.isEmpty(originalName)) {
            // Puts the cursor after the existing text so typing adds to the alias rather than
            // starting before it.
            nameEditText.setSelection(originalName.length());
        } else {
            originalName = "";
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored, so a double tap cannot save
        // twice or finish twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.friend_change_name_back_btn:
                finish();
                break;
            case R.id.friend_change_name_search_btn:
                String name = nameEditText.getText().toString().trim();
                // The comparison uses the trimmed text. For example, original "Ann" and input "
                // Ann " both give "Ann", so nothing is saved. Clearing a non-empty alias counts as
                // a change and stores "".
                if (!originalName.equals(name)) {
                    AppDataManager appDataManager = AppDataManager.peekInstance();
                    FriendList friendList = appDataManager.getFriends();
                    Friend friend = friendList.getFriendById(Long.valueOf(friendId));
                    if (friend != null) {
                        friend.reserveName = name;
                        // sortKey is recomputed after reserveName is assigned, so the key is
                        // derived from the name as it stands after the edit.
                        friend.sortKey = StringConvertUtil.getConvertedText(friend.getName());
                        friend.updateDb(this);
                        this.setResult(RESULT_OK);
                    } else {
                        // When no friend matches, this break skips finish and setResult, so the
                        // screen stays open.
                        break;
                    }
                }
                finish();
                break;
            default:
                break;
        }
    }
}
