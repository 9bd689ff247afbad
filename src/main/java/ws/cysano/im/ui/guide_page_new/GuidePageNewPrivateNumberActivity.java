/*
 * Standalone screen that shows the US third guide page, whose select button leads to the private
 * number manager. The "from" extra is read when the screen is created. With no source, the click
 * records the profile-gift entry point and saves the newPrivateNumberOnce setting; with a source,
 * it records the keypad entry point. The button is blocked with a toast while
 * GiftPhoneNumberManager is not idle.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GuidePageNewPrivateNumberActivity extends BaseActivity implements OnClickListener {
	
    String source;

	/**
	 * A RESULT_OK for request code 0, the code used in onClick, is passed on to this screen's
	 * caller before the screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.guide_page_new_text_3_views_3_us);
		init();
		prepareListeners();
	}

	private void init() {
		
	}

	private void prepareListeners() {
        // Read once at creation; onClick later tests it with StringUtil.isEmpty, so a missing
        // extra counts as the profile-gift path.
        source = getIntent().getStringExtra("from");
	}
	
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.choose_contacts_top_left_btn:
			
			finish();
			break;
		case R.id.select_phone_number_button:
			if (!GiftPhoneNumberManager.getInstance().isIdle()) {
				Logger.log("GuidePageNewPrivateNumberActivity", "can not enter PrivateNumber");
				Toast.makeText(GuidePageNewPrivateNumberActivity.this,
                    this.getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
				return;
			}
			
            // Only the no-source path saves newPrivateNumberOnce; the keypad path sets only the
            // entry point.
            if (StringUtil.isEmpty(source)) {
                GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
                SettingDao.saveSetting(GuideKeys.newPrivateNumberOnce, true, this);
            } else {
                GuideKeys.blankValue = GuideKeys.callKeypadBuyNumberEnter;
            }
			
			AnalyticsReporter.sendEvent(this, "Private Number", "点击私密号码行事件(更多)-引导", null, 0L);
			
			i = new Intent();
			i.setClass(this, PrivatePhoneNumberManagerActivity.class);
			// finish is called right after starting the number manager, so this screen leaves the
			// back stack instead of staying beneath it.
			this.startActivityForResult(i, 0);
			
			finish();
			break;
			
		default:
			break;
		}
		
	}

}
