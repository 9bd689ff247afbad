/*
 * Screen with two ways forward: get a private number or search for a friend. Each one is opened
 * for a result with request code 0. When either child activity returns RESULT_OK, onActivityResult
 * passes RESULT_OK on to this screen's own caller and closes, so success in the chosen flow also
 * ends this step. The top-left button just closes the screen. The private-number row is blocked
 * with a toast while GiftPhoneNumberManager reports it is not idle.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class GuidePageChooseContactsActivity extends BaseActivity implements OnClickListener {
	
	private Button topLeftButton;
	private RelativeLayout contactsLayout1;
	private RelativeLayout contactsLayout2;
	private TextView textView1;
	private TextView textView2;

	/**
	 * Both rows in onClick use request code 0, so a success from either child lands here; a
	 * cancelled or failed result leaves this screen open.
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
		
		setContentView(R.layout.guide_page_choose_2_to_1);
		init();
		prepareListeners();
	}

	private void init() {
		topLeftButton = (Button) findViewById(R.id.choose_contacts_top_left_btn);
		topLeftButton.setOnClickListener(this);
		
		contactsLayout1 = (RelativeLayout) findViewById(R.id.choose_contacts_1_relativelayout);
		contactsLayout1.setOnClickListener(this);
		contactsLayout2 = (RelativeLayout) findViewById(R.id.choose_contacts_2_relativelayout);
		contactsLayout2.setOnClickListener(this);
		
		textView1 = (TextView) findViewById(R.id.choose_contacts_11_textview);
		textView2 = (TextView) findViewById(R.id.choose_contacts_21_textview);
		// Paint.setFlags replaces every existing paint flag with the underline flag alone, which
		// is why anti-aliasing is switched back on right after.
		textView1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		textView1.getPaint().setAntiAlias(true);//抗锯齿 
		
		textView2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		textView2.getPaint().setAntiAlias(true);//抗锯齿 		

	}

	private void prepareListeners() {

		
	}
	
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.choose_contacts_top_left_btn:
			
			finish();
			break;
		case R.id.choose_contacts_1_relativelayout:
			// While the gift number manager is busy, the private number screen is not opened; a
			// short toast is shown and the click ends here.
			if (!GiftPhoneNumberManager.getInstance().isIdle()) {
				Logger.log("GuidePageChooseContactsActivity", "can not enter PrivateNumber");
				Toast.makeText(GuidePageChooseContactsActivity.this,
                    this.getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The entry point is stored in the static GuideKeys.blankValue before the number
			// manager is started, so it is already set when that screen opens.
			GuideKeys.blankValue = GuideKeys.msgTwoToOneBuyNumberEnter;
			AnalyticsReporter.sendEvent(this, "Private Number", "Compose获取号码", null, 0L);
			
			i = new Intent();
			i.setClass(this, PrivatePhoneNumberManagerActivity.class);
			this.startActivityForResult(i, 0);
			break;
		case R.id.choose_contacts_2_relativelayout:
			
			i = new Intent();
			i.setClass(this, SearchFriendActivity.class);
			// Uses the same request code 0 as the first row, so a successful friend search also
			// closes this screen through onActivityResult.
			this.startActivityForResult(i, 0);
			
			break;
			
		default:
			break;
		}
		
	}

}
