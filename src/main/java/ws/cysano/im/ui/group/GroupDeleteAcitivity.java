/*
 * Shows a list dialog whose title and button labels depend on the int "type" extra, then closes
 * itself once the user answers. Types 1 to 4 set a title plus a confirm and cancel pair; type 5
 * sets only labels and turns on noteMode, which shows the dialog without a title. Choosing the
 * first item returns RESULT_OK to the caller, while any other item or cancelling the dialog
 * finishes without setting a result.
 */
package ws.cysano.im.ui.group;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

/**
 * Group delete alert dialog
 */
public class GroupDeleteAcitivity extends BaseActivity {
    private MenuListDialog dialog;
    private String hintText;
    private String[] buttonLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initTexts();

        // noteMode is only true after initTexts handled type 5, so initTexts must run before this
        // check.
        if (noteMode) {
            dialog = new MenuListDialog(this, new ButtonListener());
            dialog.setItems(buttonLabels);
            dialog.show();
        } else {
            dialog = new MenuListDialog(this, new ButtonListener());
            dialog.setTitleText(hintText);
            dialog.setItems(buttonLabels);
            dialog.show();
        }

        // Cancelling the dialog closes the activity too, leaving no result set.
        dialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GroupDeleteAcitivity.this.finish();
            }
        });
    }

    /**
     * Set by initTexts for type 5 only and read in onCreate.
     */
    private boolean noteMode;

    /**
     * set button text and prompt text according to type
     */
    private void initTexts() {
        // A missing extra reads as 0 and, like any type outside 1 to 5, leaves both texts unset.
        switch (getIntent().getIntExtra("type", 0)) {
        // delete group
        case 1:
            hintText = getResources().getString(R.string.new_circle_delete_hint);
            buttonLabels = new String[] { getResources().getString(R.string.circle_disband), getResources().getString(R.string.cancel) };
            break;
        // quit group
        case 2:
            hintText = getResources().getString(R.string.new_circle_quit_hint);
            buttonLabels = new String[] { getResources().getString(R.string.ok), getResources().getString(R.string.cancel) };
            break;
        // delete group member
        case 3:
            hintText = getResources().getString(R.string.new_circle_delete_member);
            buttonLabels = new String[] { getResources().getString(R.string.ok), getResources().getString(R.string.cancel) };
            break;
        // delete group recommend member
        case 4:
            hintText = getResources().getString(R.string.new_circle_delete_recommend_member);
            buttonLabels = new String[] { getResources().getString(R.string.ok), getResources().getString(R.string.cancel) };
            break;
        case 5:
            buttonLabels = new String[] { getResources().getString(R.string.note_delete), getResources().getString(R.string.cancel) };
            noteMode = true;
            break;
        default:
            break;
        }
    }

    /**
     * button listener
     */
    private class ButtonListener implements android.content.DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the first label (disband, ok or note delete); whatever is chosen, the
            // activity finishes afterwards.
            switch (which) {
            case 0: // confirm
                setResult(RESULT_OK);
                break;
            default:
                break;
            }
            GroupDeleteAcitivity.this.finish();
        }
    }
}
