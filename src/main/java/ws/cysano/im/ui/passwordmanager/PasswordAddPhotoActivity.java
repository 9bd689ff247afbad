/*
 * Shows a four-item menu dialog with no layout of its own and reports the pick through the
 * "result" extra. The first three items return "choosePhoto", "chooseHiddenPhoto" or "takePhoto",
 * each with RESULT_OK. The fourth item, or cancelling the dialog, finishes without setting a
 * result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

public class PasswordAddPhotoActivity extends BaseActivity {

	private MenuListDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog = new MenuListDialog(this, new PhotoOptionListener());
		// Without this, cancelling the menu would leave this windowless activity open.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				PasswordAddPhotoActivity.this.finish();
				
			}
		});
		dialog.setItems(new String[] {getResources().getString(R.string.chat_choose_visible_photo),getResources().getString(R.string.chat_choose_hidden_photo),getResources().getString(R.string.chat_take_photo),getResources().getString(R.string.cancel)});
		dialog.show();
	}
	
	private class PhotoOptionListener implements DialogInterface.OnClickListener {
		/**
		 * Kept as a field, but a fresh intent is built for each choice, and only the clicked case
		 * passes it to setResult.
		 */
		Intent result = null;
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
	        	result = new Intent();
	        	result.putExtra("result", "choosePhoto");
	        	PasswordAddPhotoActivity.this.setResult(RESULT_OK, result);
				break;
			case 1:
	        	result = new Intent();
	        	result.putExtra("result", "chooseHiddenPhoto");
	        	PasswordAddPhotoActivity.this.setResult(RESULT_OK, result);
				break;
			case 2:
	        	result = new Intent();
	        	result.putExtra("result", "takePhoto");
	        	PasswordAddPhotoActivity.this.setResult(RESULT_OK, result);
				break;
			default:
				break;
			}
			// Every click finishes, so a result set just above is delivered at once.
			PasswordAddPhotoActivity.this.finish();
		}

	}
	
	
	
}
