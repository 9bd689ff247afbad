/*
 * Shows a guide screen that leads the user to PrivatePhoneNumberManagerActivity, and closes itself
 * with RESULT_OK when a broadcast with the private-number package action arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it still hears that broadcast while the
 * manager activity is in front, and the guide then finishes.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.newfriends.PendingResult;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class AddPrivateNumberGuideActivity extends BaseActivity implements View.OnClickListener {
	private final int requestCode = 101;    // startActivityForResult()
	/**
	 * The action string must match the filter in registerGuideReceiver; RESULT_OK is set before
	 * finishing so that the activity that started this guide receives it.
	 */
	private BroadcastReceiver guideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
				AddPrivateNumberGuideActivity.this.setResult(RESULT_OK);
				AddPrivateNumberGuideActivity.this.onBackPressed();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_private_number_guide);

		onLayout();
		setupData();
		registerGuideReceiver();
	}

	private void onLayout() {
	}

	private void setupData() {
	}

	private void registerGuideReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		registerReceiver(guideReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(guideReceiver != null) {
			// Pairs with the registration in onCreate; an activity that is destroyed while still
			// registered leaks its receiver.
			unregisterReceiver(guideReceiver);
		}
	}

	@Override
	public void onBackPressed() {
		AddPrivateNumberGuideActivity.this.finish();
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_pri_num_guide_back_btn:
		case R.id.add_pri_num_guide_back_rl:
			onBackPressed();
			break;
		case R.id.add_pri_num_btn:
			// Request code 101 is sent, but onActivityResult ignores every result, and closing
			// depends on the broadcast instead.
			startActivityForResult(new Intent(this, PrivatePhoneNumberManagerActivity.class), requestCode);
			applyTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;

		}
	}

	private void applyTransition(int in, int out) {
		int android_version = Build.VERSION.SDK_INT;
		// Nothing is recorded on API level 4 or lower.
		if (android_version <= Build.VERSION_CODES.DONUT) return;

		new Object() {
			public void apply(Activity  activity, int inAnimId, int outAnimId) {
				if (activity != null) {
					PendingResult.setPending(inAnimId, outAnimId);
				} else {
					PendingResult.setPending(inAnimId, outAnimId);
				}
			}
		}.apply(this, in, out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		default:
			break;
		}
	}
}
