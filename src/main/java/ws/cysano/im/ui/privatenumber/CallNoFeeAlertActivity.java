/*
 * Title-less screen with two click targets: the refill button opens
 * PrivatePhoneNumberManagerActivity and finishes, and the close area only finishes.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class CallNoFeeAlertActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_no_fee_alert_activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_no_fee_refill_btn:
			Intent refillIntent = new Intent(this,
					PrivatePhoneNumberManagerActivity.class);
			startActivity(refillIntent);
			// Finishing after startActivity takes this screen off the back stack, so returning
			// from the manager does not show it again.
			finish();
			break;
		case R.id.call_no_fee_close_linearlayout:
			finish();
			break;
		default:
			break;
		}
	}

}
