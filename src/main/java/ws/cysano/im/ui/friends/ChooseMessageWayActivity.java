/*
 * Shows a three-button screen for reaching the friend passed in the launching intent: an in-app
 * chat, an SMS, or cancel. onCreate inflates the layout, wires the buttons, and only then reads
 * the friend, so the buttons exist before any click can arrive. Each choice starts its action and
 * closes the activity, except when the app reports no connection; then an error dialog is shown
 * and the activity closes once the dialog is dismissed.
 */
package ws.cysano.im.ui.friends;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * choose to message way activity : voip,sms
 */
public class ChooseMessageWayActivity extends BaseActivity implements OnClickListener {
    private Button voipCallButton = null;
    private Button regularCallButton = null;
    private Button cancelButton = null;
    private String tag = "ChooseCallActivity";
    /**
     * Read from the "friend" serializable extra; if the intent carries none it stays null, and
     * both message buttons then just close the screen.
     */
    private Friend friend = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choosecall);

        // initViews must follow setContentView, because findViewById looks the buttons up in the
        // inflated choosecall layout.
        initViews();
        loadIntentData();
    }

    private void loadIntentData() {
        friend = (Friend) this.getIntent().getSerializableExtra("friend");
    }

    private void initViews() {
        voipCallButton = (Button) this.findViewById(R.id.call_choosetocall_voipcall);
        regularCallButton = (Button) this.findViewById(R.id.call_choosetocall_regularcall);
        cancelButton = (Button) this.findViewById(R.id.call_choosetocall_cancel);
        voipCallButton.setOnClickListener(this);
        regularCallButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_choosetocall_voipcall: {
                AppDataManager appDataManager = AppDataManager.getInstance(this);
                // The connected flag on the shared AppDataManager decides between opening the chat
                // and showing the network error dialog.
                if (appDataManager.connected) {
                    // The chat is opened by userId, but only when the friend has a non-empty
                    // number.
                    if (friend != null && !StringUtil.isEmpty(friend.number)) {
                        PhoneUtil.openGroupChat(ChooseMessageWayActivity.this, friend.userId);
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setPositiveButton(R.string.ok, null);
                    messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    messageDialog.show();
                    // This break skips the finish() below, so the activity stays open under the
                    // dialog and is closed by the dismiss listener instead.
                    break;
                }
                finish();
            }
            break;
            case R.id.call_choosetocall_regularcall:
                // Without a non-empty number no SMS intent is sent, but the screen still closes.
                if (friend != null && !StringUtil.isEmpty(friend.number)) {
                    PhoneUtil.sendSmsIntent(ChooseMessageWayActivity.this, friend.number);
                }
                finish();
                break;
            case R.id.call_choosetocall_cancel:
                finish();
                break;
            default:
                break;
        }

    }


}
