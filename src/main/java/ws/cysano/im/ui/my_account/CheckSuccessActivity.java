/*
 * Shows a dialog-styled window with the email address stored under bindedEmailKey and closes when
 * the OK view is tapped.
 */
package ws.cysano.im.ui.my_account;

import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class CheckSuccessActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_success);
		
		// make dialog style
		applyDialogStyle();
		
		// fill info
		TextView emailAdrTV = (TextView)findViewById(R.id.check_success_emailaddr);
		// The address is read from settings on every create, so it shows whatever was last saved
		// there; ConfirmEmailActivity stores it under this key after a successful check.
		emailAdrTV.setText(SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this));
		
		TextView okBS = (TextView)findViewById(R.id.check_success_ok_btn);
		okBS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * make dialog style
	 */
	private void applyDialogStyle() {
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		LayoutParams p = getWindow().getAttributes();
		p.height = LayoutParams.WRAP_CONTENT;
		// The width is 80% of the display width, truncated to an int; for example, a 1080-pixel
		// display gives 864. The height wraps the content.
		p.width = (int)(d.getWidth()*0.8);
		p.dimAmount = 0.5f;
		p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(p);

		// Window.setGravity replaces the LEFT | CENTER_VERTICAL gravity set above, so the window
		// ends up centred.
		getWindow().setGravity(Gravity.CENTER);
	}
}
