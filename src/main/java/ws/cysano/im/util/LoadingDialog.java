/*
 * A centered progress dialog built from a fixed style and layout. Its setters forward to the
 * layout's progress bar and text view, which are looked up once in the constructor.
 */
package ws.cysano.im.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import ws.cysano.privatecall.R;

public class LoadingDialog extends Dialog {

	private TextView messageView = null;
	private ProgressBar progressBar = null;

	public LoadingDialog(Context context) {
		super(context, R.style.CMProgressDialog);
		this.setContentView(R.layout.cmprogressdialog);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;

		// The lookups must follow setContentView, since findViewById finds nothing before a layout
		// is set.
		messageView = (TextView) findViewById(R.id.textView1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	public void setIndeterminate(boolean isIndeterminate) {
		progressBar.setIndeterminate(isIndeterminate);
	}

	public void setMessage(String messageText) {
		messageView.setText(messageText);
	}
}
