package ws.cysano.im.ui.private_document;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

/**
 * Shares the document passed first in "datas" with a friend: the friend (or circle) is chosen in
 * ChooseFriendActivity, then its chat opens and sends the document with its manifest. Returns
 * RESULT_OK once the chat was opened.
 */
public class PrivateDocShareActivity extends BaseActivity {
    private PrivateDocData docData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();
        ArrayList<PrivateDocData> datas = bundle == null ? null : bundle.<PrivateDocData>getParcelableArrayList("datas");
        if (datas == null || datas.size() == 0 || datas.get(0).path == null) {
            finish();
            return;
        }
        docData = datas.get(0);

        MenuListDialog shareDialog = new MenuListDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(PrivateDocShareActivity.this, ChooseFriendActivity.class);
                    intent.putExtra("from", "PrivateDocShareActivity");
                    startActivityForResult(intent, 9);
                } else {
                    finish();
                }
            }
        });
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        shareDialog.setItems(new String[] { getString(R.string.share_send_to_kexin_friend), getString(R.string.cancel) });
        shareDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("groupType", data.getIntExtra("groupType", 0));
            intent.putExtra("groupId", data.getStringExtra("groupId"));
            intent.putExtra("groupName", data.getStringExtra("groupName"));
            intent.putExtra("path", docData.path);
            // the manifest sits beside the document, its 4-character suffix replaced
            intent.putExtra("manifestPath", docData.path.substring(0, docData.path.length() - 4) + ".manifest");
            intent.putExtra("message_params_document_share_type", "message_params_document_share_type");
            startActivity(intent);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
}
