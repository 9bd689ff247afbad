/*
 * Shows a notice for an account without a safe password. Its alert button opens
 * FirstLoginActivity, and its back button hides the keyboard and closes the screen. It keeps no
 * state, and its setup and lifecycle methods add nothing beyond the base class.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.privatecall.R;

public class NeverSetSafePasswordActivity extends BaseActivity implements OnClickListener {
    private static String TAG = "FirstLoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.never_set_safe_password);
        bindViews();
        initData();
    }

    /**
     * 初始化UI，绑定View
     */
    private void bindViews() {
    }

    /**
     * 数据初始化
     */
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
        final Intent intent;
        switch (v.getId()) {
            case R.id.never_set_safe_password_back_btn:
                // The keyboard is hidden before finishing so it does not stay open over the
                // previous screen.
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.first_login_alert_btn:
                // DoubleClickGuard ignores a fast repeat tap, so FirstLoginActivity is not started
                // twice.
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    intent = new Intent(this, FirstLoginActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

}
