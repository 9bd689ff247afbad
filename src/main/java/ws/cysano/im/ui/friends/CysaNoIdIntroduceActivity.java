/*
 * Shows the signed-in user's own kexinId under a localized label and offers to copy it to the
 * clipboard after the user confirms a dialog. The profile is read once in onCreate and kept in a
 * field, and the copy handler later reads that same field. If the data manager or the profile is
 * missing, the label stays empty and confirming the copy does nothing.
 */
package ws.cysano.im.ui.friends;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class CysaNoIdIntroduceActivity extends BaseActivity implements OnClickListener {
    TextView idTextView;
    /**
     * Set only by showUserId, and stays null when no data manager instance exists yet. The copy
     * callback checks it before writing to the clipboard.
     */
    UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cysano_id_introduce);
        initViews();
        showUserId();
    }

    private void initViews() {
        idTextView = (TextView) this.findViewById(R.id.cysano_id_introduce_me_id_textview);
    }

    private void showUserId() {
        // peekInstance is used here and its null result is guarded. On null the text view keeps
        // whatever text the layout gives it.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            userProfile = appDataManager.getOrCreateUserSettings();
            if (userProfile != null) {
                // The label string and the id are joined with no separator, so any spacing must
                // come from the string resource itself.
                idTextView.setText(this.getString(R.string.Key_6527_urid) + userProfile.kexinId);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cysano_id_introduce_top_left_btn:
                finish();
                break;

            case R.id.cysano_id_introduce_copy_btn:
                MessageDialog messageDialog = new MessageDialog(CysaNoIdIntroduceActivity.this);
                messageDialog.setTitle(R.string.Key_6523_copy_id1);
                messageDialog.setMessage(R.string.Key_6525_copy_id2);
                // The clipboard is written only when the single confirm button is pressed.
                // Dismissing the dialog any other way copies nothing.
                messageDialog.setSinglePositiveButton(R.string.password_confirm, new OnClickListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        if (userProfile != null) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // Appending "" turns the id into text, because
                            // ClipboardManager.setText takes a CharSequence.
                            cmb.setText(userProfile.kexinId + "");
                        }
                    }
                });
                messageDialog.show();
                break;
            default:
                break;
        }
    }
}
