/*
 * Opens a share menu for a note at creation and finishes with the chosen option encoded as the
 * result code. The vault build lists copy, SMS, email and cancel. Other builds add sending to a
 * friend before cancel. Dismissing the dialog finishes without a result.
 */
package ws.cysano.im.ui.note;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * Shows the share options for a note and returns the choice as the result code.
 */
public class ShareNoteActivity extends BaseActivity {
  private MenuListDialog shareDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    shareDialog = new MenuListDialog(this, new ShareChoiceListener());
    shareDialog.setTitleText(getString(R.string.note_share));
    // Cancelling the dialog closes the activity, so no empty screen stays behind and the caller
    // gets RESULT_CANCELED.
    shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });

    // Item order must match the indices in ShareChoiceListener. The vault list has no friend item,
    // so index 3 is cancel there.
    if (AppPackageUtil.isVaultApp(this)) {
        shareDialog.setItems(new String[]{getResources().getString(R.string.share_cysano_id_copy),
                getResources().getString(R.string.share_cysano_id_sms),
                getResources().getString(R.string.share_cysano_id_email),
                getResources().getString(R.string.cancel)});

    } else {
        shareDialog.setItems(new String[]{getResources().getString(R.string.share_cysano_id_copy),
            getResources().getString(R.string.share_cysano_id_sms),
            getResources().getString(R.string.share_cysano_id_email),
            getResources().getString(R.string.share_send_to_kexin_friend),
            getResources().getString(R.string.cancel)});
    }
    shareDialog.show();
  }

  private class ShareChoiceListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Indices 0 to 3 map to result codes 10, 9, 8 and 7, except that index 3 is cancel in the
      // vault build. Any other choice finishes without setResult, so the caller gets
      // RESULT_CANCELED.
      switch (which) {
      case 0:
        setResult(10);
        break;
      case 1:
        setResult(9);
        break;
      case 2:
        setResult(8);
        break;
      case 3:
        // The same isVaultApp test that built the item list, so index 3 maps to result 7 only
        // where the friend item exists.
        if (!AppPackageUtil.isVaultApp(ShareNoteActivity.this)) {
          setResult(7);
        }
        break;
      default:
        break;
      }
      finish();
    }
  }
}
