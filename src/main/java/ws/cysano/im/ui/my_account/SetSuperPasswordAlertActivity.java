/*
 * Shows the screen that comes before setting a master password. The title, a heading and four
 * reasons come from one of two string sets, picked by whether SuperPassword reports the feature
 * active. A close control replaces the back button when the caller asks for it. The setup button
 * starts SetSuperPasswordActivity for a result. The screen closes itself when that result is
 * RESULT_OK, or on any resume once the stored hasSuperPasswordKey setting is true, and the back
 * key does nothing.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.privatecall.R;

public class SetSuperPasswordAlertActivity extends BaseActivity implements OnClickListener {

    public static String activityTag = "SafeboxActivity";

    private TextView whyFirstTextView;
    private TextView whySecondTextView;
    private TextView whyThirdTextView;
    private TextView whyFourthTextView;
    private TextView titleTextView;
    private Button backButton;
    private TextView bottomTextView;
    private boolean showCloseButton;//是否显示关闭按钮
    private TextView topCloseTextView;
    private String fromSource;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app reports it is not initialized, onCreate returns before the layout is set, so
        // no views are bound and no analytics event is sent.
        if (!isAppInitialized()) return;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_alert);
        bindViews();
        initViews();
    }
    private void initViews() {
        //判断是否显示关闭按钮，并修改名称长度
        fromSource = getIntent().getStringExtra("from");
        // "showCloseBtn" defaults to false when the extra is missing, so the back button stays and
        // the close control keeps its layout visibility.
        showCloseButton = getIntent().getBooleanExtra("showCloseBtn", false);
        if (showCloseButton) {
            topCloseTextView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            // The title's maximum width is capped at the space_188 dimension only in close-button
            // mode; otherwise the layout's own width rules apply.
            titleTextView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.space_188));
        }

        // Both branches fill the same six views, and only the string set differs (the rewrite_
        // keys when the feature is active), so a new text view must be set in both.
        if (SuperPassword.isSuperPasswordActive()) {
            titleTextView.setText(getResources().getString(R.string.rewrite_Key_5108_master_password));
            bottomTextView.setText(getResources().getString(R.string.rewrite_Key_5149_set_master_password_introduce_title));
            whyFirstTextView.setText(getResources().getString(R.string.rewrite_Key_5150_set_master_password_introduce_1));
            whySecondTextView.setText(getResources().getString(R.string.rewrite_Key_5151_set_master_password_introduce_2));
            whyThirdTextView.setText(getResources().getString(R.string.rewrite_Key_5152_set_master_password_introduce_3));
            whyFourthTextView.setText(getString(R.string.rewrite_Key_6540_set_master_password_introduce_4));
        } else {
            titleTextView.setText(getResources().getString(R.string.Key_5108_master_password));
            bottomTextView.setText(getResources().getString(R.string.Key_5149_set_master_password_introduce_title));
            whyFirstTextView.setText(getResources().getString(R.string.Key_5150_set_master_password_introduce_1));
            whySecondTextView.setText(getResources().getString(R.string.Key_5151_set_master_password_introduce_2));
            whyThirdTextView.setText(getResources().getString(R.string.Key_5152_set_master_password_introduce_3));
            whyFourthTextView.setText(getString(R.string.Key_6540_set_master_password_introduce_4));
        }
    }

    private void bindViews() {
        topCloseTextView = (TextView) findViewById(R.id.set_super_password_top_close_textview);
        titleTextView = (TextView)findViewById(R.id.safe_dot_lock_alert__title);
        backButton = (Button) findViewById(R.id.set_super_password_alert_back_btn);
        bottomTextView = (TextView) findViewById(R.id.set_super_password_alert_bottom);
        whyFirstTextView = (TextView) findViewById(R.id.set_super_password_tip_why_first);
        whySecondTextView = (TextView) findViewById(R.id.set_super_password_tip_why_second);
        whyThirdTextView = (TextView) findViewById(R.id.set_super_password_tip_why_third);
        whyFourthTextView = (TextView) findViewById(R.id.set_super_password_tip_why_fourth);
        // The display event is sent during binding, so it fires once per completed onCreate and
        // not on later resumes.
        AnalyticsReporter.sendEvent(this, "master password", "show first alert activity", null, 0L);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_super_password_alert_back_btn:
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.set_super_password_top_close_textview:
                Intent intent = new Intent(this, MasterPasswordSecondAlertActivity.class);
                // The close control opens MasterPasswordSecondAlertActivity with the same request
                // code 1 as setup, so a RESULT_OK from either screen closes this one through
                // onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.set_super_password_alert_btn:
                // A tap that DoubleClickGuard flags as a fast repeat is dropped, so a burst of
                // taps starts only one setup screen and logs only one setup event.
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    startActivityForResult(new Intent(this, SetSuperPasswordActivity.class), 1);
                    AnalyticsReporter.sendEvent(this, "master password", "first alert setup", null, 0L);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any other result code, including RESULT_CANCELED when the user backs out of the
                // child, keeps this screen open.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Empty and without a call to super, so the hardware back key does nothing; the user leaves
     * only through the back button, the close control or a finished setup.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the one after a child activity returns, so the
        // screen also closes when the setting was saved even though no RESULT_OK arrived.
        if (SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this)) {
            finish();
        }
    }

}
