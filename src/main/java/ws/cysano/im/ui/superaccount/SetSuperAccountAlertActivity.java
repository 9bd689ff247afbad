/*
 * Shows a prompt asking the user to set a super password, and counts each showing in a stored
 * setting. onCreate binds the views, then initData reads the count, increments it and saves it.
 * initData also compares the count with a stored total to relabel the later button, and picks the
 * title and tip text by whether a super password is already active. onClick either returns to
 * MainActivity (directly, or after the later-button dialog is confirmed) or opens
 * MyAccountActivity. onActivityResult closes the screen when request 1 comes back with RESULT_OK.
 */
package ws.cysano.im.ui.superaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.privatecall.R;

/**
 * Alert that guides the user to set the super password.
 * Every time it is shown the show count is increased; when it reaches the stored total,
 * the later button offers "never remind".
 */
public class SetSuperAccountAlertActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent as the "from" extra when MyAccountActivity is opened from this screen.
     */
    public static String activityTag = "SetSuperAccountAlertActivity";

    private Button laterButton;
    private TextView titleView;
    private TextView tipView;
    /**
     * Number of times this alert has been shown; after initData it already includes the current
     * showing.
     */
    private int alertShowCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports the app is not initialized, onCreate stops before any layout
        // is set, so bindViews and initData never run and the view fields stay null.
        if (!super.isAppInitialized()) {
            return;
        }

        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_account_alert);

        // bindViews must run first because initData writes into laterButton, titleView and
        // tipView.
        bindViews();
        initData();
    }

    private void initData() {
        // The count is incremented and saved before any choice is made, so a stored 2 becomes 3
        // even if the user leaves this screen without tapping anything.
        alertShowCount = SettingDao.getIntSetting(PreferenceKeys.superAccountAlertCountKey, this);
        alertShowCount++;
        SettingDao.saveSetting(PreferenceKeys.superAccountAlertCountKey, alertShowCount, this);

        int totalAlertCount = SettingDao.getIntSetting(PreferenceKeys.totalSuperPasswordAlertCountKey, this);
        // Equality, not >=: with a total of 3, the never-remind label appears only on the third
        // showing; on the fourth and later the layout's own label stays.
        if (alertShowCount == totalAlertCount) {
            laterButton.setText(getString(R.string.Key_5289_never_remind));
        }

        // An already active super password selects the rewrite_ variants of the title and tip
        // strings.
        if (SuperPassword.isSuperPasswordActive()) {
            titleView.setText(getResources().getText(R.string.rewrite_Key_5108_master_password));
            tipView.setText(getString(R.string.rewrite_Key_5299_if_not_setup_master));
        } else {
            titleView.setText(getResources().getText(R.string.Key_5108_master_password));
            tipView.setText(getString(R.string.Key_5299_if_not_setup_master));
        }
    }

    private void bindViews() {
        laterButton = (Button) findViewById(R.id.set_super_account_later_btn);
        titleView = (TextView) findViewById(R.id.safe_dot_lock_alert__title);
        tipView = (TextView) findViewById(R.id.set_super_password_tip_why_first);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_super_password_alert_back_btn: {
                // The back button hides the keyboard, opens MainActivity and closes this alert.
                KeyboardUtil.hideKeyboard(this);
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();

                break;
            }

            case R.id.set_super_account_alert_btn: {
                // A fast repeated tap returns here, so a second MyAccountActivity is not started.
                if (DoubleClickGuard.isFastDoubleClick()) {
                    return;
                }
                Intent intent = new Intent(this, MyAccountActivity.class);
                intent.putExtra("from", activityTag);
                // Sets the shared AppDataManager refresh flag before the account screen is opened.
                AppDataManager.peekInstance().refreshRequired = true;
                // Request code 1 is the one handled in onActivityResult.
                startActivityForResult(intent, 1);
                finish();
                break;
            }

            case R.id.set_super_account_later_btn:
                if (DoubleClickGuard.isFastDoubleClick()) {
                    return;
                }

                // The later button only shows a warning dialog; only its OK button opens
                // MainActivity and closes this alert, and the show count is not touched here.
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(getString(R.string.Key_5187_intro_master_password_warning));
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SetSuperAccountAlertActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:// when back from MyAccountActivity, will be here
                // Any result other than RESULT_OK leaves this alert open.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;

            default:
                break;
        }

    }
}
