/*
 * Shows a small dialog-style window for an incoming message from one user, named by the userId
 * extra. Closing it adds one unread message to that friend if the friend is found; viewing it
 * opens ChatListViewActivity on a single-friend chat with that user. Both buttons finish the
 * dialog.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class DialogMessageIn extends BaseActivity implements View.OnClickListener {
    private Button closeButton, viewButton;
    private TextView messageText;
    private String userId;
    private AppDataManager coreManager;
    private FriendList friendStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_message_dialog);

        // set dialog window layout params
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The size is a fraction of the display: on 1080x1920 the window is 864 wide and 499 tall
        // (1920 x 0.26 = 499.2, truncated by the int cast).
        params.height = (int) (defaultDisplay.getHeight() * 0.26);
        params.width = (int) (defaultDisplay.getWidth() * 0.8);
        params.alpha = 0.9f;
        // alpha 0.9 makes the window slightly translucent, and dimAmount 0 leaves the screen
        // behind it undimmed.
        params.dimAmount = 0.0f;
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(params);
        // setGravity runs after setAttributes and replaces the LEFT | CENTER_VERTICAL set above,
        // so the window ends up centred.
        getWindow().setGravity(Gravity.CENTER);

        initViews();
        readUserId();
    }

    private void initViews() {
        closeButton = (Button) findViewById(R.id.dialog_message_close_img);
        closeButton.setOnClickListener(this);

        viewButton = (Button) findViewById(R.id.dialog_message_view_img);
        viewButton.setOnClickListener(this);

        messageText = (TextView) findViewById(R.id.dialog_message_text);
    }

    private void readUserId() {
        Intent receiveIntent = getIntent();
        userId = receiveIntent.getStringExtra("userId");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_message_close_img:
                coreManager = AppDataManager.peekInstance();
                friendStore = coreManager.getFriends();
                // Long.parseLong throws if the userId extra is missing or not numeric; a user with
                // no matching friend only skips the increment.
                Friend friend = friendStore.findByUserId(Long.parseLong(userId));
                if (friend != null)
                    friend.unReadMsg++;
                finish();
                break;

            case R.id.dialog_message_view_img:
                Intent intent = new Intent(this, ChatListViewActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("type", "singleFriend");
                // The user id is passed as groupId, together with type singleFriend and from set
                // to false.
                intent.putExtra("groupId", userId);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }
}
