/*
 * Shows a menu of portrait photo actions and hands the chosen action back to the calling screen
 * through a "result" extra. onCreate first reads the extras: readDrawableExtra and the
 * "selectedPhoto" flag decide whether a delete item is offered, and initResultIntent picks the
 * class named in the reply intent. The matching dialog listener writes "takePhoto", "choosePhoto"
 * or "deletePhoto" into that intent, sets RESULT_OK and finishes; cancelling ends the activity
 * with no result set.
 */
package ws.cysano.im.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

public class AddPortraitActivity extends BaseActivity {
    private MenuListDialog optionsDialog;
    private Intent resultIntent;
    private String from;
    private String drawableExtra;
    boolean showDeleteOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before any content view is set, so this call has to
        // stay ahead of any content being added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean havacphoto = false;
        if ("AddContactsActivity".equals(getIntent().getStringExtra("from"))) {
            // getExtras() is non-null here because the "from" string extra was just found in it.
            havacphoto = getIntent().getExtras().getBoolean("selectedPhoto", false);
        }

        // This runs before the dialog is built because it may set showDeleteOption, which selects
        // the four-item menu.
        readDrawableExtra();
        if (havacphoto)
            showDeleteOption = true;
        // The reply intent must exist before the dialog is shown, since both listeners write into
        // resultIntent.
        initResultIntent();
        if (showDeleteOption) {
            optionsDialog = new MenuListDialog(this,
                    new DeletePhotoOptionListener());
            // Item order is the contract with DeletePhotoOptionListener: index 0 camera, 1
            // gallery, 2 delete, 3 cancel (default branch).
            optionsDialog.setItems(new String[]{
                    getResources().getString(R.string.add_portrait_takephoto),
                    getResources().getString(R.string.add_portrait_choosephoto),
                    getResources().getString(R.string.add_portrait_delete_photo),
                    getResources().getString(R.string.cancel)});
            optionsDialog.show();
        } else {
            optionsDialog = new MenuListDialog(this,
                    new PhotoOptionListener());
            optionsDialog.setItems(new String[]{
                    getResources().getString(R.string.add_portrait_takephoto),
                    getResources().getString(R.string.add_portrait_choosephoto),
                    getResources().getString(R.string.cancel)});
            optionsDialog.show();
        }
        // Covers back press or touching outside the dialog, which bypasses the click listeners, so
        // the activity still closes.
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });
    }

    /**
     * Picks the reply target from the "from" extra.
     */
    private void initResultIntent() {
        from = getIntent().getStringExtra("from");
        if ("MyProfileEditActivity".equals(from)) {
            resultIntent = new Intent(this, MyProfileEditActivity.class);
        } else if ("AddContactsActivity".equals(from)) {
            resultIntent = new Intent(this, AddContactsActivity.class);
        } else if ("ContactsDetailsEditActivity".equals(from)) {
            resultIntent = new Intent(this, ContactsDetailsEditActivity1.class);
        } else {
            // A missing or unrecognised "from" falls back to the profile edit screen.
            resultIntent = new Intent(this, MyProfileEditActivity.class);
        }
    }

    private void readDrawableExtra() {
        drawableExtra = getIntent().getStringExtra("getDrawable");
        // Only the exact value "getDrawable" turns the delete option on; null or other values
        // leave the flag as it was.
        if ("getDrawable".equals(drawableExtra)) {
            showDeleteOption = true;
        }
    }

    private class PhotoOptionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // Camera
                    // When space is short no result is set, so the caller receives the default
                    // RESULT_CANCELED after finish().
                    if (FileUtil.hasEnoughSpace(AddPortraitActivity.this, true)) {
                        resultIntent.putExtra("result", "takePhoto");
                        setResult(RESULT_OK, resultIntent);
                    }
                    break;

                case 1: // Picture
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;

                default: // Cancel
                    break;
            }
            // Finishes on every index, Cancel included, so each tap closes the menu.
            finish();
        }
    }

    private class DeletePhotoOptionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // Camera
                    if (FileUtil.hasEnoughSpace(AddPortraitActivity.this, true)) {
                        resultIntent.putExtra("result", "takePhoto");
                        setResult(RESULT_OK, resultIntent);
                    }
                    break;

                case 1: // Picture
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;

                // This index exists only in the four-item menu; in PhotoOptionListener index 2 is
                // Cancel and lands in default.
                case 2: //delete
                    resultIntent.putExtra("result", "deletePhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;
                default: // Cancel
                    break;
            }
            finish();
        }
    }

}
