/*
 * Lists the assistant's stored notices from SecretaryDao and lets the user open the screen each
 * notice points to, delete a notice by long press, and turn notice alerts on or off. onCreate
 * builds the views, and then setupAdapter reads the switch and the stored list, binds them and
 * marks every notice read. After a switch toggle and after each "action_update_secretary"
 * broadcast caught by updateReceiver, the list field, the adapter and the ListView are reread
 * together from the database. A delete only removes the item from the in-memory list. The chat
 * background is reloaded when the window attaches and on later focus changes.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.date.ScreenScale;
import ws.cysano.im.ui.chat.media.ChatBackgroundLoader;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.gift.ChooseFriendToUseActivity;
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.PrivateFilterActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.VoiceMailSetActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.privatecall.R;

public class SecretaryListViewActivity extends BaseActivity implements
        View.OnClickListener, View.OnLongClickListener {

    private ListView listView;

    private SecretaryListAdapter adapter;

    /**
     * Messages as last read from SecretaryDao and handed to the adapter; it is replaced on each
     * reload and edited in place on delete.
     */
    private ArrayList<SecretaryMessage> secretaryList;

    /**
     * The long-press menu, kept so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog dialog;

    private RelativeLayout contentRelativeLayout;

    private Button topLeftButton;
    private RelativeLayout topRightLayout;
    private TextView topRightText;
    private LinearLayout contentLayout;

    /**
     * Display size captured in setupAdapter and passed to the adapter.
     */
    private int screenWidth;
    private int screenHeight;

    private LinearLayout.LayoutParams contentLayoutParams;
    private int displayWidth;

    // 是否开启了秘书通知
    private boolean secretaryEnabled;

    /**
     * True until the first window focus event, which is skipped because onAttachedToWindow has
     * already loaded the background.
     */
    private boolean firstFocus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_secretary);

        // Stores the current orientation in a static field of ChatBackgroundBitmaps before the
        // background is loaded on attach.
        ChatBackgroundBitmaps.screenOrientation = getResources().getConfiguration().orientation;

        // initViews must run before setupAdapter, which uses listView and topRightText.
        initViews();
        setupAdapter();

        // Receives the refresh broadcast sent after new notices are stored, such as by
        // SecretaryReceiver.
        IntentFilter filter = new IntentFilter("action_update_secretary");
        registerReceiver(updateReceiver, filter);

        ScreenScale.initScreenScale(this);
    }

    /**
     * Looks up the views and wires the top buttons: the left button goes through onClick, while
     * the right area has its own listener that flips the notice switch.
     */
    private void initViews() {
        contentRelativeLayout = (RelativeLayout) findViewById(R.id.chat_secretary_content_relativelayout);
        topLeftButton = (Button) findViewById(R.id.chat_secretary_top_left_btn);
        topLeftButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.chat_secretary_list_view);
        contentLayout = (LinearLayout) findViewById(R.id.chat_secretary_content);
        topRightLayout = (RelativeLayout) findViewById(R.id.chat_secretary_top_right_btn_relativelayout);
        topRightText = (TextView) findViewById(R.id.chat_secretary_top_right_btn);
        topRightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A ringtone plays on every toggle; a failure there is only printed, so the switch
                // still changes.
                RingtoneHelper helper = new RingtoneHelper();
                try {
                    helper.playDefaultRingtone(SecretaryListViewActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The field, the stored switch and the label are updated together, so the next tap
                // toggles from the value just saved.
                secretaryEnabled = !secretaryEnabled;

                SecretaryNotifier.setSecretarySwitch(SecretaryListViewActivity.this,
                        secretaryEnabled);
                updateTopRightText();

                Resources res = getResources();
                long id = 0;
                // update secretary list view
                if (secretaryEnabled) {
                    // A tip message is stored for the change itself, with type code 107 for on and
                    // 108 for off, and the list is reread so the tip shows up at once.
                    id = SecretaryDao.insertSecretary(SecretaryListViewActivity.this,
                            res.getString(R.string.secretary_tip_on),
                            3, 0, 107, "");
                } else {
                    id = SecretaryDao.insertSecretary(SecretaryListViewActivity.this,
                            res.getString(R.string.secretary_tip_off),
                            3, 0, 108, "");
                }
                secretaryList = SecretaryDao.listSecretary(SecretaryListViewActivity.this);
                adapter.setMessages(secretaryList);
                // Selecting the position equal to the item count scrolls the list to its end.
                listView.setSelection(listView.getCount());

                // Only when the insert returned a nonzero id is the new row's status set to 1,
                // through a message that holds just that id.
                if (0 != id) {
                    SecretaryMessage msg = new SecretaryMessage();
                    msg.id = id;
                    msg.status = 1;
                    SecretaryDao.updateSecretaryState(SecretaryListViewActivity.this, msg);
                }
            }
        });
        // Widens the content layout to the full display width by editing its existing layout
        // params.
        contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();

        contentLayoutParams.width = displayWidth;
    }

    private void updateTopRightText() {
        if (secretaryEnabled) {
            topRightText.setText(R.string.secretary_top_right_on_textview);
        } else {
            topRightText.setText(R.string.secretary_top_right_off_textview);
        }
    }

    /**
     * Opens the screen matching the message's buttonType. Codes not listed, such as 7, do nothing.
     * Several cases take a phone number from the message subtitle.
     */
    private void handleItemClick(SecretaryMessage msg) {
        switch (msg.buttonType) {
            case 1:
                startActivity(new Intent(this, SMSInviteFriendActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, NewPasswordActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, EmailSetActivity.class));
                break;
            case 4:
                startActivity(new Intent(SecretaryListViewActivity.this,
                        ChatLockIllustrateActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, SecuritySettingsActivity.class));
                break;

            case 6:
                // Code 6 shows an untitled dialog with one button instead of opening a screen.
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitleText("");
                messageDialog.setMessage(R.string.secretary_msg6_notify2);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 8:
                startActivity(new Intent(this, AdvancedVersionActivity.class));
                break;
            case 105:
            case 106:
            case 109:
            case 110:
            case 113:
                // A renewal starts only when refills are not blocked and a PhoneBean exists for
                // the current user and the subtitle number; otherwise the tap does nothing. The
                // user id becomes a String by concatenation with an empty string.
                if (!PrivateNumberUtils.shouldBlockRefill(this)) {
                    final String number = msg.subtitle;
                    PhoneBean phoneBean = PrivateNumberTableOperation
                            .getFirstPhoneBean(AppDataManager.peekInstance().getCurrentUserId()
                                    + "", number);
                    if (phoneBean != null) {
                        PrivateNumberUtils.startRenewal(this, phoneBean);
                    }
                }
                break;

            case 111:
                // if not support v promote in setting , need to pop a tip
                if (!PremiumFeatures.isPremiumPurchased()) {
                    showUpgradeDialog();
                    break;
                }
                // The voicemail settings screen gets the number through the "phone_number" extra,
                // and code 112 passes it the same way to the filter screen.
                Intent intent = new Intent(this, VoiceMailSetActivity.class);
                intent.putExtra("phone_number", msg.subtitle);
                startActivity(intent);
                break;

            case 112:
                Intent intent_filter = new Intent(this, PrivateFilterActivity.class);
                intent_filter.putExtra("phone_number", msg.subtitle);
                startActivity(intent_filter);
                break;

            case 114:
                Intent giftIntent = new Intent(this, ChooseFriendToUseActivity.class);
                startActivity(giftIntent);
                break;

            case 115:
            case 117:
                Intent applockIntent = new Intent(this, AppLockManagerActivity.class);
                startActivity(applockIntent);
                break;
            case 116:
            case 118:
                Intent upgrateIntent = new Intent(this, AdvancedVersionActivity.class);
                startActivity(upgrateIntent);
                break;

            case 120:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case 121:
                // Code 121 opens email confirmation only when no super password exists yet and the
                // setting flag is set; any other combination, for example both true, opens the
                // account screen.
                boolean hasSuperPassword = SettingDao.getBooleanSetting(
                        PreferenceKeys.hasSuperPasswordKey, this);
                boolean settingSuperPasswordFlag = SettingDao.getBooleanSetting(
                        PreferenceKeys.settingSuperPasswordFlag, this);
                if (!hasSuperPassword && settingSuperPasswordFlag) {
                    Intent confirmEmailIntent = new Intent(SecretaryListViewActivity.this,
                            ConfirmEmailActivity.class);
                    startActivity(confirmEmailIntent);
                } else {
                    Intent myAccountIntent = new Intent(SecretaryListViewActivity.this,
                            MyAccountActivity.class);
                    startActivity(myAccountIntent);
                }
                break;
            case 123:
                startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
                break;
            case 125:
                startActivity(new Intent(this, ChangeLogoSetActivity.class));
                break;

            case 127:
            case 128:

                String From = "see private number help from secretry";
                // Both codes send an analytics event before the help screen opens.
                AnalyticsReporter.sendEvent(this, "Private Number", From,
                        null, 0L);

                // Reuses the intent variable declared in case 111, since all cases of a switch
                // share one scope; it is assigned here before use.
                intent = new Intent(this, PhoneNumberTipsTricksActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick a button: upgrade opens
     * AdvancedVersionActivity, and the cancel listener does nothing by itself.
     */
    private void showUpgradeDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.notifications_set_hint);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecretaryListViewActivity.this,
                        AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    /**
     * Loads the switch state and the message list and binds them to the list view, scrolled to the
     * end. It then marks all stored messages read, so they count as seen once this screen opens.
     */
    private void setupAdapter() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // secretaryEnabled must be read here, because the top-right toggle flips this field rather
        // than rereading the stored switch.
        secretaryEnabled = SecretaryNotifier.isSecretarySwitchOn(this);
        updateTopRightText();

        secretaryList = SecretaryDao.listSecretary(this);

        adapter = new SecretaryListAdapter(secretaryList, this, screenWidth, screenHeight);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount());
        adapter.notifyDataSetChanged();

        SecretaryDao.markAllSecretaryRead(this);
    }

    /**
     * Each clickable item view carries its SecretaryMessage as its tag, so the cast recovers the
     * message to dispatch on.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SecretaryMessage msg = (SecretaryMessage) v.getTag();

            handleItemClick(msg);
        }
    };

    private CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CMCheckBox button, boolean isChecked) {
            SecretaryNotifier.setSecretarySwitch(SecretaryListViewActivity.this, isChecked);
        }
    };

    @Override
    public boolean onLongClick(final View v) {
        final SecretaryMessage msg = (SecretaryMessage) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(SecretaryListViewActivity.this)
                .setItems(R.array.chat_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                SecretaryDao.updateSecretaryField(SecretaryListViewActivity.this,
                                        msg.id, -1, "pre2");

                                // refresh the new list to views
                                secretaryList.remove(msg);
                                adapter.setMessages(secretaryList);
                                listView.setSelection(listView.getCount());
                                // Clears the field once the menu has been used, so onDestroy has
                                // nothing to dismiss.
                                SecretaryListViewActivity.this.dialog = null;
                                break;
                        }
                    }
                });
        builder.create();
        dialog = builder.show();
        if (dialog != null) {
            // A touch outside the menu dismisses it without deleting anything.
            dialog.setCanceledOnTouchOutside(true);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_secretary_top_left_btn:
                finish();
                break;
            case R.id.chat_secretary_top_right_btn:
                SecretaryMessage msg = (SecretaryMessage) v.getTag();
                msg.getContent();
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the list whenever the refresh action arrives: the old list is cleared first and
     * then replaced by a fresh read.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_secretary".equals(intent.getAction())) {
                if (secretaryList != null) {
                    secretaryList.clear();
                }

                secretaryList = SecretaryDao.listSecretary(SecretaryListViewActivity.this);
                adapter.setMessages(secretaryList);
                listView.setSelection(listView.getCount());

                // New messages are marked read, and the bottom badge count is refreshed, only
                // while a view in this window has focus; otherwise they stay unread.
                if (getCurrentFocus() != null) {
                    SecretaryDao.markAllSecretaryRead(SecretaryListViewActivity.this);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount,
                            SecretaryListViewActivity.this);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(updateReceiver);

        // A menu that is still visible is dismissed, so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean active3 = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change after the first reloads the background, so a background chosen on
        // another screen shows when the user returns.
        if (!firstFocus) loadBackground();
        firstFocus = false;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadBackground();
    }

    /**
     * Looks up the current user's chat settings and uses their title as the background name,
     * falling back to the default name string when there is no record or title.
     */
    private void loadBackground() {
        RecordInfo recordInfo = ChatPersonalSetDao.getChatPersonalSet(this,
                AppDataManager.getInstance(this).getCurrentUserId());
        String backgroundName = "R.drawable.chat_background_01";
        if (recordInfo != null && recordInfo.title != null) {
            backgroundName = recordInfo.title;
        }

        ChatBackgroundLoader loader = new ChatBackgroundLoader(contentRelativeLayout, this);
        loader.applyBackground(backgroundName);
    }

}
