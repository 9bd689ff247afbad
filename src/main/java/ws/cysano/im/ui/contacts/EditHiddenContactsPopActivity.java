/*
 * Shows a two-option MenuListDialog and reports whether its first option was chosen. The "type"
 * extra picks the title and options: 1 for moving, 2 for deleting, and 3 for another remove
 * prompt, each paired with a cancel entry. Choosing the first entry sets RESULT_OK with the
 * launching intent as data. Choosing any other entry, or cancelling the dialog, finishes the
 * activity without a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

public class EditHiddenContactsPopActivity extends BaseActivity {
	private MenuListDialog dialog;
	private String title;
	private String[] options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setupOptions runs before the dialog is built because setTitleText and setItems read the
		// fields it fills. Any type other than 1 to 3 leaves them null.
		setupOptions();
		dialog = new MenuListDialog(this, new ConfirmClickListener());
		dialog.setTitleText(title);
		// Cancelling the dialog only finishes the activity, so the caller gets RESULT_CANCELED.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setItems(options);
		dialog.show();
	}

    private void setupOptions() {
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        switch (type) {
        case 1:
            title = getResources().getString(R.string.ncontact_move_title);
            options = new String[] { getResources().getString(R.string.move),
                    getResources().getString(R.string.cancel) };
            break;
        case 2:
            title = getResources().getString(R.string.ncontact_delete_title);
            options = new String[] { getResources().getString(R.string.pull_in_convert_delete),
                    getResources().getString(R.string.cancel) };
            break;
        case 3:
            title = getResources().getString(R.string.shape_psw_remove_dropbox_tip);
            options = new String[] { getResources().getString(R.string.shape_psw_remove),
                    getResources().getString(R.string.cancel) };
            break;
        default:
            break;
        }
    }

	private class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = getIntent();
			switch (which) {
			// Index 0 is always the confirming option in all three layouts, and index 1 is cancel.
			case 0: 
				setResult(RESULT_OK, intent);
			     
                break;
            default:
                break;
            }
            // finish() runs for every choice, so the activity never outlives its dialog.
            finish();
        }

    }
}
