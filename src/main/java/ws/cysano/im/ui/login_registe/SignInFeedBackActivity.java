package ws.cysano.im.ui.login_registe;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

/**
 * Dialog-only help screen of the password screens: forgot the password, feedback or cancel. The
 * result extra "type" is 1 for a forgotten password and 2 for feedback; cancel sets no result.
 */
public class SignInFeedBackActivity extends BaseActivity {
    private MenuListDialog helpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        helpDialog = new MenuListDialog(this, new HelpChoiceListener());
        helpDialog.setItems(new String[] { getString(R.string.Key_5216_forget_master_password),
                getString(R.string.Key_6124_feedback),
                getString(R.string.cancel) });
        helpDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SignInFeedBackActivity.this.finish();
            }
        });
        helpDialog.show();
    }

    private class HelpChoiceListener implements OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent resultIntent = new Intent();
            switch (which) {
            case 0:
                resultIntent.putExtra("type", 1);
                setResult(RESULT_OK, resultIntent);
                break;
            case 1:
                resultIntent.putExtra("type", 2);
                setResult(RESULT_OK, resultIntent);
                break;
            default:
                break;
            }
            SignInFeedBackActivity.this.finish();
        }
    }
}
