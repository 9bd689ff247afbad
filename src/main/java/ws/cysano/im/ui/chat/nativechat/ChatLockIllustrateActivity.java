/*
 * Displays a static lock illustration screen whose only interaction is the top-left button, which
 * closes it.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class ChatLockIllustrateActivity extends BaseActivity implements
		OnClickListener {

	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView; Android throws if a window feature
		// is requested after content is added.
		setContentView(R.layout.chat_lock_illustrate);
		initViews();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.top_left_btn);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_btn:
			this.finish();
			break;
		default:
			break;
		}

	}
}
