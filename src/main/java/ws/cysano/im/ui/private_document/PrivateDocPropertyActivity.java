package ws.cysano.im.ui.private_document;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.DeleteFilesTask;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * Properties of one document (first of "datas"): name, type, size and date. A document of the
 * vault ("openModule" 0) can be opened (decrypted for another app) or deleted; a Dropbox one
 * ("openModule" 1) deleted from Dropbox. A delete returns RESULT_OK.
 */
public class PrivateDocPropertyActivity extends BaseActivity implements View.OnClickListener {
    private PrivateDocData docData;
    private int openModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_doc_property);

        Bundle bundle = getIntent().getExtras();
        ArrayList<PrivateDocData> datas = bundle == null ? null : bundle.<PrivateDocData>getParcelableArrayList("datas");
        if (datas == null || datas.isEmpty()) {
            finish();
            return;
        }
        docData = datas.get(0);
        openModule = bundle.getInt("openModule", 0);

        ((Button) findViewById(R.id.private_doc_property_back_btn)).setOnClickListener(this);
        Button openButton = (Button) findViewById(R.id.private_doc_property_open_btn);
        openButton.setOnClickListener(this);
        ((Button) findViewById(R.id.private_doc_property_delete_btn)).setOnClickListener(this);
        // Dropbox documents are brought into the vault through the list's download instead.
        openButton.setVisibility(openModule == 0 ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.private_doc_property_title_textview)).setText(docData.name);
        ((TextView) findViewById(R.id.private_doc_property_name_textview)).setText(
                PrivateDocUtils.stripExtension(docData.name));
        ((TextView) findViewById(R.id.private_doc_property_type_textview)).setText(docData.type);
        ((TextView) findViewById(R.id.private_doc_property_size_textview)).setText(
                PrivateDocUtils.formatSize(docData.size));
        ((TextView) findViewById(R.id.private_doc_property_date_textview)).setText(
                docData.createTime == null ? "" : docData.createTime.split(" ")[0]);
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.private_doc_property_back_btn:
                finish();
                break;
            case R.id.private_doc_property_open_btn:
                PrivateDocUtils.openDocument(docData, this);
                break;
            case R.id.private_doc_property_delete_btn:
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.privatedoc_single_deletefile_title);
                dialog.setMessage(R.string.privatedoc_delete_file);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        delete();
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void delete() {
        if (openModule == 0) {
            new PrivateDocFile(this, docData.path).deleteFiles();
            setResult(RESULT_OK);
            finish();
        } else {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(docData.path);
            String parent = new File(docData.path).getParent();
            DeleteFilesTask task = new DeleteFilesTask(new DropboxHelper.DropboxEntryCallback() {
                @Override
                public void onEntry(DropboxAPI.Entry entry) {
                    setResult(RESULT_OK);
                    finish();
                }
            }, DropboxHelper.getApi(this), parent == null ? "/" : parent);
            task.execute(paths);
        }
    }
}
