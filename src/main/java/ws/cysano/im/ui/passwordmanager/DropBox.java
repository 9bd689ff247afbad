/*
 * Shows a two-item menu dialog with no layout of its own and hands the choice back to the caller.
 * Picking the first item finishes with RESULT_OK and the extra "result" set to "downdropbox".
 * Picking the second item, or cancelling the dialog, finishes without setting a result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

public class DropBox extends BaseActivity {

	private MenuListDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog = new MenuListDialog(this, new OptionClickListener());
		// Cancelling the dialog also ends the activity, so it is not left open with no menu.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				DropBox.this.finish();
				
			}
		});
		dialog.setItems(new String[] {getResources().getString(R.string.Key_5008_photo_vault_add_photo_dropbox),getResources().getString(R.string.cancel)});
		dialog.show();
	}
	
	private class OptionClickListener implements DialogInterface.OnClickListener {
		Intent result = null;
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				result = new Intent();
				result.putExtra("result", "downdropbox");
				DropBox.this.setResult(RESULT_OK, result);
				break;
			default:
				break;
			}
			// Every click ends the activity, and only index 0 sets a result first.
			DropBox.this.finish();
		}

	}
	
}
