/*
 * Shows a four-item chooser dialog for adding a video and closes itself with the choice. The
 * dialog is the only visible content, and picking an item or cancelling the dialog finishes the
 * activity.
 */
package ws.cysano.im.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;


public class AddVideoActivity extends BaseActivity {
    private MenuListDialog chooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        chooserDialog = new MenuListDialog(this, new ChooseOptionListener());

        // The activity sets no layout of its own, so without this it would stay open showing
        // nothing after the dialog is cancelled.
        chooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        String items[] = new String[] {
                getResources().getString(R.string.chat_choose_visible_video1),
                getResources().getString(R.string.chat_choose_hidden_video1),
                getResources().getString(R.string.chat_choose_take_video),
                getResources().getString(R.string.cancel)};

        chooserDialog.setItems(items);
        chooserDialog.show();
    }



    /**
     * Maps the tapped index to the items array order. Indexes 0, 1 and 2 return RESULT_OK with
     * "chooseVideo", "chooseHiddenVideo" and "takeVideo"; index 3, the Cancel item, sets no
     * result.
     */
    private class ChooseOptionListener implements
            android.content.DialogInterface.OnClickListener {
        Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "chooseVideo");
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "chooseHiddenVideo");
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 2:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "takeVideo");
                    setResult(RESULT_OK, resultIntent);
                    break;
            }
            // Every tap ends the activity, including Cancel.
            finish();
        }
    }
}
