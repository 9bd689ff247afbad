/*
 * Shows a share menu for one RecordData received through the launching Intent, routes the choice
 * to a friend picker or a contact picker, and then closes itself. The menu is built in onCreate
 * before the extras are read, which works because taps are only handled after onCreate returns.
 * Request code 9 marks the friend picker, and its result becomes an Intent for
 * ChatListViewActivity that carries the chosen group and the record's file details. Request code 8
 * marks the contact picker, and its return just ends the activity.
 */
package ws.cysano.im.ui.record;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

//调用这个类的过程中需要传入的数据：data:RecordData;  isMsgRecord:boolean
//the process to enter this activity will give two parameters

public class RecordShareActivity extends BaseActivity {
    private RecordData recordData;// the record to share
    private final String tag = "RecordShareActivity";
    private MenuListDialog shareDialog;
    /**
     * Read from the "isMsgRecord" extra; it decides which file extras are sent to the chat screen
     * after a friend is picked.
     */
    public boolean isMsgRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showShareDialog();
        readIntentData();
    }

    /**
     * choice of waiting to share or cancel
     */
    private void showShareDialog() {
        String[] choice = { getString(R.string.share_send_to_kexin_friend), getString(R.string.share_email),
                getString(R.string.cancel) };
        shareDialog = new MenuListDialog(RecordShareActivity.this, new ShareChoiceListener());
        // Cancel
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // The vault build has no friends to send to: its list is email (index 0) and cancel (1).
        if (AppPackageUtil.isVaultApp(this)) {
            shareDialog.setItems(new String[] { getString(R.string.share_email), getString(R.string.cancel) });
        } else {
            shareDialog.setItems(choice);
        }

        shareDialog.show();
    }

    private class ShareChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is a position in whichever list was set, so the same index means different
            // things. In the vault build 0 is email and 1 is cancel; otherwise 0 is friend, 1 is
            // email and 2 is cancel.
            switch (which) {
            // send to friend
            case 0:
                if (AppPackageUtil.isVaultApp(RecordShareActivity.this)) {
                    selectContactToShare();
                } else {
                    chooseFriendToShare();
                }

                break;
            // email
            case 1:
                // In the vault build index 1 is cancel, so this case only finishes there.
                if (!AppPackageUtil.isVaultApp(RecordShareActivity.this)) {
                    selectContactToShare();
                }
                finish();
                break;
            // cancel
            case 2:
                finish();
                break;
            default:
                break;
            }
        }
    }

    /**
     * choose the friend who will receive share to it
     */
    private void chooseFriendToShare() {
        // With no friends the picker is skipped and a warning is shown instead, whose OK button
        // ends the activity.
        if (AppDataManager.peekInstance().getFriends().size() > 0) {
            Intent intent = new Intent(RecordShareActivity.this, ChooseFriendActivity.class);
            intent.putExtra("from", "PrivateDocShareActivity");
            startActivityForResult(intent, 9);
        } else {
            MessageDialog messageDialog = new MessageDialog(RecordShareActivity.this);
            messageDialog.setTitle(R.string.warning);
            messageDialog.setMessage(R.string.any_cysano_friends_records);
            messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            messageDialog.show();
        }
    }

    private void selectContactToShare() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The record itself and enterType "7" go to SelectContactActivity, and its return under
        // code 8 closes this screen.
        bundle.putSerializable("data", recordData);
        bundle.putString("enterType", "7");
        intent.putExtras(bundle);
        intent.setClass(this, SelectContactActivity.class);
        startActivityForResult(intent, 8);

    }

    /**
     * function to read intent data
     */
    private void readIntentData() {
        // Expects extras holding "data" and "isMsgRecord"; a missing boolean reads as false.
        Bundle bundle = getIntent().getExtras();
        recordData = (RecordData) bundle.getSerializable("data");
        isMsgRecord = bundle.getBoolean("isMsgRecord");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        // returned from contact selection
        case 8:
            finish();
            break;
        // returned from friend selection
        case 9:

            // A null intent ends the activity at once. A non-OK result also finishes without
            // opening the chat.
            if (intent != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker's own result intent is reused and pointed at the chat screen. The
                    // group extras are read and put back, with groupType falling back to 0 when
                    // absent.
                    intent.setClass(this, ChatListViewActivity.class);
                    int groupType = intent.getIntExtra("groupType", 0);
                    String groupId = intent.getStringExtra("groupId");
                    String groupName = intent.getStringExtra("groupName");
                    intent.putExtra("groupType", groupType);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    Bundle bundle = new Bundle();
                    // Message records send their path, their duration and the talk share marker.
                    // Other records send the path, a manifest path and the document share marker.
                    if (isMsgRecord) {
                        bundle.putString("path", recordData.filePath);
                        bundle.putLong("fileTimeDuration", recordData.fileTimeDuration);
                        bundle.putString("message_params_talk_share_type",
                                "message_params_talk_share_type");
                    } else {
                        // The manifest path is the file path without its last four characters plus
                        // ".manifest", so "abc.xyz" becomes "abc.manifest".
                        bundle.putString("path", recordData.filePath);
                        // replace the 4-character file suffix with ".manifest"
                        bundle.putString("manifestPath", recordData.filePath.substring(0, recordData.filePath.length()
                                - 4)
                                + ".manifest");
                        bundle.putString("message_params_document_share_type",
                                "message_params_document_share_type");
                    }

                    intent.putExtras(bundle);
                    lockFlag = true;
                    startActivity(intent);
                    // RESULT_OK tells the screen that opened this one that the record was handed
                    // on to a chat.
                    setResult(Activity.RESULT_OK);
                }
                finish();
            } else {
                finish();
            }
            break;
        default:
            break;
        }
    }
}
