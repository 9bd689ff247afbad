/*
 * Screen for choosing how calls to one private number are handled. The number comes from the
 * phone_number extra, and its stored PhoneBean for the current user decides which of the voicemail
 * and reject indicators shows. Tapping an option updates the indicators and phoneBean.visibility
 * in memory (0 voicemail, 1 reject). The back button writes phoneBean to the table and finishes.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.PhoneNumberManager;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.privatecall.R;

public class PrivateBlockCallActivity extends BasePrivateActivity implements
		View.OnClickListener {

	private ImageView voicemailImage, rejectImage;
	private PhoneNumberManager callBlockManager;
	private PhoneBean phoneBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_block_call);
		// bindViews must run before loadPhoneBean, which sets the visibility of the bound images.
		bindViews();
		loadPhoneBean();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void bindViews() {
		voicemailImage = (ImageView) findViewById(R.id.private_block_call_voicemail_imageview);
		rejectImage = (ImageView) findViewById(R.id.private_block_call_reject_imageview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.private_block_call_back_btn:
			PrivateNumberTableOperation.updatePhoneSettings(String.valueOf(AppDataManager
					.peekInstance().getCurrentUserId()), phoneBean);
			finish();
			break;
		case R.id.private_block_call_voicemail_relativelayout:
			voicemailImage.setVisibility(View.VISIBLE);
			rejectImage.setVisibility(View.GONE);
			phoneBean.visibility = 0;
			// removePhoneNumber is called only on a change to voicemail; choosing voicemail when
			// useVoicemail is already 1 makes no call.
			if (phoneBean.useVoicemail != 1) {
				phoneBean.useVoicemail = 1;
				callBlockManager.removePhoneNumber(1, phoneBean);
			}
			break;
		case R.id.private_block_call_reject_relativelayout:
			voicemailImage.setVisibility(View.GONE);
			rejectImage.setVisibility(View.VISIBLE);
			// Reject changes only the in-memory bean; it is saved when the back button is pressed.
			phoneBean.visibility = 1;
			break;
		default:
			break;
		}

	}

	private void loadPhoneBean() {
		Intent intent = getIntent();
		String phone = intent.getStringExtra("phone_number");
		phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager
				.peekInstance().getCurrentUserId()), phone);
		callBlockManager = new PrivateNumberUpdater();
		// Visibility 0 marks voicemail as selected; any other value shows reject.
		if (phoneBean.visibility == 0) {
			voicemailImage.setVisibility(View.VISIBLE);
			rejectImage.setVisibility(View.GONE);
		} else {
			voicemailImage.setVisibility(View.GONE);
			rejectImage.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unused")
	BroadcastReceiver paramReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only with a network and while isDialogAllowed holds; a true param_staus extra
			// then saves the current phoneBean settings.
			if (AppDataManager.peekInstance().hasNetwork && isDialogAllowed()) {
				String action = intent.getAction();
				if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
					boolean status = intent.getBooleanExtra("param_staus",
							false);
					if (status) {
						PrivateNumberTableOperation.updatePhoneSettings(String.valueOf(AppDataManager
								.peekInstance().getCurrentUserId()), phoneBean);
					}
				}
			}
		}
	};
}
