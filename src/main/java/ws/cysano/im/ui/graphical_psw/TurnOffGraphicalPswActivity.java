/*
 * Confirms turning off the pattern lock by making the user draw the current pattern first. OK
 * opens DrawDotLockActivity with need_open_door false under request code 1. When that returns
 * RESULT_OK with data and input_correct true, this screen returns RESULT_OK to its caller; with
 * input_correct false it finishes without a result. A cancelled reply or one without data leaves
 * the screen open, and Back simply finishes.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

//turn off pattern lock

public class TurnOffGraphicalPswActivity extends BaseActivity implements View.OnClickListener {

	private Button backButton;
	private Button okButton;
	/**
	 * Request code for the pattern check; onActivityResult matches it with the literal 1, so the
	 * two must change together.
	 */
	private final int resultCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.turn_off_dot_lock);
		initViews();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Prevent multiple clicks
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.ok_button: {
			Intent intent = new Intent(this, DrawDotLockActivity.class);
			// false is passed so the pattern screen only verifies the pattern.
			intent.putExtra("need_open_door", false);
			startActivityForResult(intent, resultCode);
		}
			break;
		default:
			;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only a RESULT_OK reply carrying data is acted on; otherwise the user stays here and
			// can try again.
			if (resultCode == RESULT_OK && data != null) {
				boolean correct = data.getBooleanExtra("input_correct", false);
				if (correct == true) {
					setResult(RESULT_OK);
					finish();
				} else {
					finish();
				}
			}
			break;
		}
	}
}
