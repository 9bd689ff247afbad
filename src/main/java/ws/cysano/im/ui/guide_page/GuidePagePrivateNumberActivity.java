/*
 * Shows a private-number prompt whose behaviour depends on three boolean intent extras. backBtn
 * swaps the close text for a back button. show3Count limits the prompt to three dismissals through
 * a persisted counter. showEveryLogin makes the prompt end itself when the saved per-login flag is
 * off. onCreate reads the extras right after the views are found and may finish with RESULT_OK
 * before the prompt is ever seen; clicks then update the same persisted settings before either
 * leaving or opening the number purchase screen.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

public class GuidePagePrivateNumberActivity extends BaseActivity implements
        OnClickListener {

    private Button backButton;
    private TextView closeTextView;

    private boolean showBackButton;

    private boolean showEveryLogin = false;
    private boolean show3Count = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_private_number);
        initViews();
        // Must follow initViews, since the backBtn extra changes the visibility of views found
        // there.
        readIntentExtras();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.private_number_top_left_btn);
        closeTextView = (TextView) findViewById(R.id.private_number_top_close_textview);
    }

    private void readIntentExtras() {
        showBackButton = getIntent().getBooleanExtra("backBtn", false);
        if (showBackButton) {
            backButton.setVisibility(View.VISIBLE);
            closeTextView.setVisibility(View.GONE);
        }

        show3Count = getIntent().getBooleanExtra("show3Count", false);
        if (show3Count) {
            int showcount = SettingDao.getIntSetting(
                    GuideKeys.privateNumberShow3Count, this);
            // A counter of 3 or more means the prompt was already dismissed enough times.
            // Finishing with RESULT_OK lets a caller waiting for a result carry on, and the return
            // skips the showEveryLogin check.
            if (showcount >= 3) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        }

        showEveryLogin = getIntent().getBooleanExtra("showEveryLogin", false);
        if (showEveryLogin) {
            // A false stored flag, which the close and buy clicks write, ends the screen at once.
            if (!SettingDao.getBooleanSetting(
                    GuideKeys.privateNumberEveryLoginShow, this)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.private_number_top_left_btn:
            // The back button counts as a dismissal but, unlike the close text, leaves the
            // every-login flag as it is.
            recordThreeCountShown();
            // back button
            AnalyticsReporter.sendEvent(this, "Guide Page Private Number",
                    "close btn", null, 0);
            finish();
            break;
        case R.id.private_number_top_close_textview:
            recordThreeCountShown();
            if (showEveryLogin) {
                SettingDao.saveSetting(GuideKeys.privateNumberEveryLoginShow,
                        false, this);
            }
            AnalyticsReporter.sendEvent(this, "Guide Page Private Number",
                    "close btn", null, 0);
            finish();
            break;
        case R.id.private_number_alert_btn:
            // check if can buy private number
            String userId = String.valueOf(AppDataManager.peekInstance()
                    .getCurrentUserId());
            boolean hasPhoneNumber = PrivateNumberTableOperation
                    .hasActivePhoneNumber(userId);
            // Refill blocking is checked only for users without an active number. When
            // shouldBlockRefill returns true the click does nothing more and the screen stays
            // open.
            if (!hasPhoneNumber) {
                if (PrivateNumberUtils.shouldBlockRefill(this)) {
                    break;
                }
            }

            // buy now
            AnalyticsReporter.sendEvent(this, "Guide Page Private Number",
                    "get now btn", null, 0);

            // Choosing to buy also turns off the every-login prompt, while the show3Count counter
            // is not advanced.
            if (showEveryLogin) {
                SettingDao.saveSetting(GuideKeys.privateNumberEveryLoginShow,
                        false, this);
            }

            Intent intent = new Intent();
            intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    private void recordThreeCountShown() {
        // Counting happens only when show3Count was set. The analytics event fires once, on the
        // step to exactly 3: a stored 2 becomes 3 and is reported, while a later 4 is not.
        if (show3Count) {
            int showcount = SettingDao.getIntSetting(
                    GuideKeys.privateNumberShow3Count, this);
            showcount++;
            SettingDao.saveSetting(GuideKeys.privateNumberShow3Count,
                    showcount, this);
            if (showcount == 3) {
                AnalyticsReporter.sendEvent(this, "Guide Page Private Number",
                        "Guide Page Private Number Show 3 Count", null, 0);
            }
        }
    }

}
