/*
 * Guide screen for adding a first friend. The back button closes it, and the add button opens
 * friend search expecting a result. A successful search result is passed back to this screen's
 * caller before the screen closes.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class GuidePageAddCysaNoFriendActivity extends BaseActivity implements OnClickListener {
    Button backButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 0 is the one used for the search screen in onClick. An OK result is
        // forwarded with setResult so the caller also sees success; any other result leaves the
        // page open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar has to be removed before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_add_cysano_friend);

        initViews();
        initExtras();
    }

    /**
     * finds the views of the activity<br>
     * and sets their click event listeners.<br>
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.add_cysano_friend_top_left_btn);
        backButton.setOnClickListener(this);
    }

    ;

    private void initExtras() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_cysano_friend_top_left_btn:
                finish();
                break;
            case R.id.no_friend_add_btn:
                Intent intent = new Intent();
                intent.setClass(GuidePageAddCysaNoFriendActivity.this, SearchFriendActivity.class);
                startActivityForResult(intent, 0);
                break;
        }

    }
}
