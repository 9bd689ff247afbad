/*
 * Chooser opened by VcardContactShowActivity with SAVE_CONTACT_REQUEST. The first button returns
 * RESULT_OK with extra "result" set to "saveHiddenContact", the second with "saveVisibleContact".
 * Cancel just finishes, leaving the default canceled result, so the caller saves nothing.
 */
package ws.cysano.im.ui.chat.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class VcardSavePopupActivity extends BaseActivity implements OnClickListener {
	private Button firstButton;
	private Button secondButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.chat_save_popup);
		bindViews();
	}

	private void bindViews() {
		firstButton = (Button)this.findViewById(R.id.first_btn);
		firstButton.setOnClickListener(this);
		
		secondButton = (Button)this.findViewById(R.id.second_btn);
		secondButton.setOnClickListener(this);
		
		cancelButton = (Button)this.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.first_btn:
			// The target class is never launched; the intent only carries the extra back to the
			// caller's onActivityResult.
			intent = new Intent(this, VcardContactShowActivity.class);
            intent.putExtra("result", "saveHiddenContact");
            setResult(RESULT_OK, intent);
            finish();
			break;
		case R.id.second_btn:
			intent = new Intent(this, VcardContactShowActivity.class);
            intent.putExtra("result", "saveVisibleContact");
            setResult(RESULT_OK, intent);
            finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		}
		
	}
}
