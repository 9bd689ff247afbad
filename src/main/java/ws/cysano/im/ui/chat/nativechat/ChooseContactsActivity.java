/*
 * Entry screen with two choices: adding a friend through a guide page started with request code 0,
 * or opening the private number guide. When the add-friend guide returns RESULT_OK, this screen
 * passes RESULT_OK to its own caller. It then opens the friend request guide if contact guide
 * messages exist, and finishes. The back button appears only when the launching intent sets
 * "showBackBtn".
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page.GuidePagePrivateNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

public class ChooseContactsActivity extends BaseActivity implements View.OnClickListener {
    private Button topLeftButton;

    private RelativeLayout addFriendLayout;
    private RelativeLayout privateNumberLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (Activity.RESULT_OK == resultCode) {
                    // Set before finish so the activity that started this one receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    ArrayList<FriendMessage> messages = GuideManager.loadContactGuideList();
                    if (messages != null && messages.size() > 0) {
                        Intent intent = new Intent(ChooseContactsActivity.this, GuidePageFriendRequestActivity.class);
                        // Sets the same extra that checkBackButton reads on this screen.
                        intent.putExtra("showBackBtn", true);
                        startActivity(intent);
                    }
                    // Finishes whether or not the friend request guide was opened.
                    ChooseContactsActivity.this.finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示程序的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_choose_contacts);
        initViews();
        checkBackButton();
    }

    private void initViews() {
        topLeftButton = (Button) findViewById(R.id.choose_contacts_top_left_btn);
        topLeftButton.setOnClickListener(this);
        addFriendLayout = (RelativeLayout) findViewById(R.id.choose_contacts_14_relativeLayout);
        addFriendLayout.setOnClickListener(this);
        privateNumberLayout = (RelativeLayout) findViewById(R.id.choose_contacts_24_relativeLayout);
        privateNumberLayout.setOnClickListener(this);
    }

    private void checkBackButton() {
        Intent intent = getIntent();
        // The button is only ever made visible here, never hidden, so without the extra it keeps
        // the layout's own visibility.
        if (intent.getBooleanExtra("showBackBtn", false)) {
            topLeftButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_contacts_top_left_btn:
                finish();
                break;
            case R.id.choose_contacts_14_relativeLayout:
                Intent intent = new Intent();
                intent.setClass(ChooseContactsActivity.this, GuidePageAddCysaNoFriendActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.choose_contacts_24_relativeLayout:
                // The analytics prefix is set before the network and refill checks, so it is set
                // even when no guide opens.
                AnalyticsTracker.setPrefix("ppnBuy_from_chat_compose_gp");
                openPrivateNumberGuide();
                break;
            default:
                break;
        }
    }

    private void openPrivateNumberGuide() {
        // Without network an error dialog is shown instead of the guide.
        if (AppDataManager.peekInstance().hasNetwork) {

            boolean shouldBlock = PrivateNumberUtils.shouldBlockRefill(this);
            // When shouldBlockRefill returns true, this method opens nothing.
            if (!shouldBlock) {
                Intent intent = new Intent(this, GuidePagePrivateNumberActivity.class);
                intent.putExtra("backBtn", true);
                startActivity(intent);
            }
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }
}
