/*
 * Shows a lock-setup prompt screen and handles its two buttons: the back button hides the keyboard
 * and closes the screen, while the other button opens SetLockActivity and then closes this prompt.
 */
package ws.cysano.im.ui.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.privatecall.R;

public class SetLockAlertActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "SafeboxActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is only inflated when the base class reports the app initialized; otherwise
        // the activity shows no content.
        if(super.isAppInitialized()) {
            // Android only accepts window features requested before content is set, so this must
            // come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.safebox_dot_lock_alert);

			initViews();
        }
    }

    private void initViews() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.safe_dot_lock_alert_back_btn:
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.safe_dot_lock_alert_btn:
                // A second tap in quick succession is ignored, so SetLockActivity is not launched
                // twice.
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    intent = new Intent(this, SetLockActivity.class);
                    startActivity(intent);
                    // Finishing removes the prompt from the back stack, so leaving SetLockActivity
                    // does not return here.
                    finish();
                }
                break;
            default:
                break;

        }
    }

}
