/*
 * Shows the hidden-mode screen from the hidden_mode layout; the back button closes it.
 */
package ws.cysano.im.ui.hidemode;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class HideModeActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this sits between
		// super.onCreate and the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hidden_mode);
		
		initViews();
	}
	
	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.hidden_mode_back_btn);
		Button tryBtn = (Button) findViewById(R.id.hidden_mode_try_btn);
		
		backBtn.setOnClickListener(this);
		tryBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.hidden_mode_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
