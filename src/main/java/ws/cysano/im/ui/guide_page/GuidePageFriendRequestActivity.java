/*
 * Guide page that lists pending friend requests, shows the user's own ID, and offers buttons to
 * copy the ID, add a friend or get a private number. onCreate sets up the views and registers a
 * receiver for the friend-agree broadcast. onResume reloads the list each time, and onDestroy
 * unregisters the receiver. When the broadcast arrives, a congratulation dialog appears whose
 * button sends the tab-switch broadcast and closes the page.
 */
package ws.cysano.im.ui.guide_page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

public class GuidePageFriendRequestActivity extends BaseActivity implements OnClickListener {

    private ListView listView;
    private View footerView;
    private Button backButton;
    AppDataManager currentUser;
    UserProfile userInfo;
    private TextView myIdTextView;
    ArrayList<FriendMessage> friendRequests = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips registerAgreeReceiver, which is why onDestroy has to tolerate a
        // receiver that was never registered.
        if (!super.isAppInitialized())
            return;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_friend_request);

        initViews();
        registerAgreeReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on each resume refreshes the request list after the user returns from the
        // add-friend or private number screens.
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens when onCreate returned early; the exception is caught and
        // ignored.
        try {
            unregisterReceiver(agreeReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    private void initViews() {
        myIdTextView = (TextView) findViewById(R.id.friend_request_me_id_textview);
        listView = (ListView) findViewById(R.id.friend_request_listview);
        backButton = (Button) findViewById(R.id.friend_request_top_left_btn);
        backButton.setOnClickListener(this);

        View copyButton = (View) findViewById(R.id.friend_request_copy_btn);
        // The copy button may be absent from the layout, so its listener is set only when the view
        // exists.
        if (copyButton!=null)
            copyButton.setOnClickListener(this);
    }

    private void loadData() {
        currentUser = AppDataManager.peekInstance();
        // With no app data instance, the page closes instead of loading.
        if (currentUser == null) {
            finish();
            return;
        } else {
            // The back button is made visible only here, when the caller passes showBackBtn as
            // true; otherwise it keeps the layout's visibility.
            boolean backButtonEnable = getIntent().getBooleanExtra("showBackBtn", false);
            if (backButtonEnable) {
                backButton.setVisibility(View.VISIBLE);
            }
        }

        userInfo = currentUser.getOrCreateUserSettings();

        friendRequests = GuideManager.loadContactGuideList();
        // The ID line is the string resource followed by the user's kexinId, and it is skipped
        // when no profile is available.
        if (userInfo != null)
            myIdTextView.setText(getString(R.string.Key_6527_urid) + userInfo.kexinId);
        // A new adapter over the freshly loaded list is set on every resume.
        FriendRequestAdapter adapter = new FriendRequestAdapter(friendRequests, this);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        // loadData runs on every resume, so the footer with the add-friend and private number
        // buttons is added only the first time, to avoid stacking copies.
        if (listView.getFooterViewsCount() == 0) {
            footerView = getLayoutInflater().inflate(R.layout.guide_page_friend_request_listview_footer, null);
            footerView.findViewById(R.id.friend_request_add_friend_btn).setOnClickListener(this);
            footerView.findViewById(R.id.friend_request_footer_private_number_textview).setOnClickListener(this);
            listView.addFooterView(footerView);
        }


    }

    private void registerAgreeReceiver() {
        // The same action string is checked again in onReceive.
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        registerReceiver(agreeReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_request_top_left_btn:
                finish();
                break;
            case R.id.friend_request_copy_btn:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_6523_copy_id1);
                dialog.setMessage(R.string.Key_6525_copy_id2);
                dialog.setSinglePositiveButton(R.string.password_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userInfo != null) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // The kexinId is copied as text through the older android.text
                            // ClipboardManager. Nothing is copied if no profile was loaded.
                            cmb.setText("" + userInfo.kexinId);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.friend_request_add_friend_btn:
                Intent intent = new Intent();
                intent.setClass(GuidePageFriendRequestActivity.this, GuidePageAddCysaNoFriendActivity.class);
                startActivity(intent);

                break;
            case R.id.friend_request_footer_private_number_textview:
                // When the private number guide has already been shown, the click opens the
                // get-a-number screen. Otherwise it opens the number manager, unless the user has
                // no active number and PrivateNumberUtils blocks refill, in which case the click
                // does nothing.
                if (GuideManager.isPrivateNumberGuideShown()) {
                    Intent privateNumberIntent = new Intent();
                    privateNumberIntent.setClass(GuidePageFriendRequestActivity.this, PrivateGetAPhoneNumberActivity.class);
                    startActivity(privateNumberIntent);
                } else {
                    // The current user ID is passed to the table lookup as a string.
                    if (!PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId())) &&
                            PrivateNumberUtils.shouldBlockRefill(this)) {
                        // ignore the click when there is no active number and refill is blocked
                        break;
                    } else {
                        Intent privateNumberIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                        startActivity(privateNumberIntent);
                    }
                }
                break;
        }
    }

    private BroadcastReceiver agreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_guide_page_receive_friend_agree_request".equals(intent.getAction())) {
                AnalyticsReporter.sendEvent(GuidePageFriendRequestActivity.this, "Friends",
                        "\u597d\u53cb\u9080\u8bf7\u7b49\u5f85\u2014\u5b8c\u6210", null, 0L);
                // The friend's name comes from the "name" extra and fills the message. The dialog
                // cannot be cancelled, so the user can leave only through its button.
                Bundle b = intent.getExtras();
                String name = b.getString("name");
                MessageDialog dialog = new MessageDialog(GuidePageFriendRequestActivity.this);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.Key_6518_congratulation);
                dialog.setMessage(getString(R.string.Key_6519_friend_agree, name));
                dialog.setSinglePositiveButton(R.string.password_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //发出广播后退出引导页
                        BroadcastActions.sendBroadcast(GuideKeys.broadcastSwitchTabHost, GuidePageFriendRequestActivity.this);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    };
}
