/*
 * A welcome screen with no title bar offering two actions, picked in onClick by the clicked view's
 * id. The back button hides the soft keyboard and closes the screen. The other button opens
 * FirstLoginActivity and logs an analytics event. initViews and initData run from onCreate but
 * have empty bodies.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.privatecall.R;

public class FirstLoginAlertActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "FirstLoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_email_login_alert);
        initViews();
        initData();
    }

    private void initViews() {
    }

    private void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.first_login_back_btn:
            // Hide the keyboard before finish() so the soft input does not stay open over the
            // previous screen.
            KeyboardUtil.hideKeyboard(this);
            this.finish();
            break;
        case R.id.first_login_alert_btn:
            // Rapid repeat taps are filtered out, so a double tap cannot start two
            // FirstLoginActivity instances or log the event twice.
            if (!DoubleClickGuard.isFastDoubleClick()) {

                Intent intent = new Intent(this, FirstLoginActivity.class);
                startActivity(intent);
                // Sent after startActivity with category "bind email", no label object and a value
                // of 0.
                AnalyticsReporter.sendEvent(this, "bind email", "welcome页面点击登录进入恢复页面", null, 0L);

            }
            break;
        default:
            break;
        }
    }
}
