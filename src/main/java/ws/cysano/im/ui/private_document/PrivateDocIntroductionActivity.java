/*
 * Shows a static introduction screen for private documents, with a top back button that closes it.
 */
package ws.cysano.im.ui.private_document;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class PrivateDocIntroductionActivity extends BaseActivity implements
		View.OnClickListener {

	private Button backButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_introduce);
		backButton = (Button) findViewById(R.id.doc_introduce_top_back_btn);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.doc_introduce_top_back_btn:
			finish();
			break;
		default:
			break;
		}
	}

}
