/*
 * Shows a menu dialog with a send-SMS item and a cancel item, and reports the choice to the
 * caller. Item 0 returns WhichBtn = 1 and item 1 returns WhichBtn = 2, each with RESULT_OK.
 * Cancelling the dialog finishes the activity without setting a result, so the caller gets the
 * default RESULT_CANCELED.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

public class PopNeedSendInviteSMSActivity extends BaseActivity {

    private MenuListDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog = new MenuListDialog(this, new ResultClickListener());
        dialog.setTitleText(getResources().getString(R.string.select_contact_to_invite_tip1));
        String[] items = { getResources().getString(R.string.send_sms_send),
                getResources().getString(R.string.cancel) };
        dialog.setItems(items);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });
    }

    private class ResultClickListener implements DialogInterface.OnClickListener {
        Intent intent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
                // Reuses the launching Intent, so its extras go back to the caller together with
                // WhichBtn.
                intent = PopNeedSendInviteSMSActivity.this.getIntent();
                intent.putExtra("WhichBtn", 1);
                setResult(RESULT_OK, intent);
                break;
            case 1:
                intent = PopNeedSendInviteSMSActivity.this.getIntent();
                intent.putExtra("WhichBtn", 2);
                setResult(RESULT_OK, intent);
                break;
            }
            // Finishes after any item is chosen; an index other than 0 or 1 sets no result.
            finish();
        }
    }
}
