/*
 * Asks the user whether to restore the vault, using a three-item dialog, and reports the answer to
 * the calling activity. Choosing restore returns RESULT_OK with "type" 1, and choosing never
 * remind returns RESULT_OK with "type" 3. Choosing cancel, or cancelling the dialog, finishes
 * without setting a result, so the caller gets the default RESULT_CANCELED.
 */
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

public class CloudRecoverPickupActivity extends BaseActivity {
    private MenuListDialog restoreDialog;
  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIntent();
        restoreDialog=new MenuListDialog(this,new RecoverChoiceListener());
        restoreDialog.setTitle(this.getResources().getString(R.string.info));
        restoreDialog.setTitleText(this.getResources().getString(R.string.Key_6346_restore_vault));
        // The order of these items fixes the indices that RecoverChoiceListener switches on: 0 is
        // restore, 1 is cancel, 2 is never remind.
        restoreDialog.setItems(new String[]{this.getResources().getString(R.string.Key_6209_restore), 
                this.getResources().getString(R.string.cancel),
                this.getResources().getString(R.string.Key_5289_never_remind)});
        restoreDialog.show();
        
        // Without this listener, dismissing the dialog with back would leave an empty activity
        // open.
        restoreDialog.setOnCancelListener(new OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                CloudRecoverPickupActivity.this.finish();
            }
            
        });
        
    }

    /**
     * Maps the tapped item index to a result for the caller; any index other than 0 to 2 sets no
     * result.
     */
    private class RecoverChoiceListener implements OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent resultIntent=new Intent();
            switch(which){
            case 0:
                /*item : Restore*/
                resultIntent.putExtra("type", 1);
                setResult(RESULT_OK, resultIntent);
                break;
            case 1:
                /*item : cancel*/
                CloudRecoverPickupActivity.this.finish();
                break;
            case 2:
                /*item : never remind*/
                resultIntent.putExtra("type", 3);
                setResult(RESULT_OK, resultIntent);
                CloudRecoverPickupActivity.this.finish();
                break;
            }
            // Runs after every branch, so the restore choice also closes the activity once its
            // result is set.
            CloudRecoverPickupActivity.this.finish();
        }
        
    }
}
