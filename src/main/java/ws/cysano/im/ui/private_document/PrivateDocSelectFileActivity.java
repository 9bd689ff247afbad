package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * Picks one document of the vault for the chat: every document of the account, whatever its
 * folder. Returns RESULT_OK with its "manifestPath" and its data file as "path".
 */
public class PrivateDocSelectFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private PrivateDocAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_doc_select_file);
        ((Button) findViewById(R.id.private_doc_select_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView emptyView = (TextView) findViewById(R.id.private_doc_select_empty_textview);
        ListView listView = (ListView) findViewById(R.id.private_doc_select_listview);

        String root = StoragePaths.docDir + AppDataManager.peekInstance().getCurrentUserId();
        ArrayList<PrivateDocData> docs = new PrivateDocLister(this, root).listDocuments("");
        for (Iterator<PrivateDocData> it = docs.iterator(); it.hasNext();) {
            if ("folder".equals(it.next().type)) {
                it.remove();
            }
        }
        adapter = new PrivateDocAdapter(this, docs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyView.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PrivateDocData doc = (PrivateDocData) ((DocListItem) adapter.getItem(position)).data;
        Intent data = new Intent();
        data.putExtra("manifestPath", doc.path.substring(0, doc.path.length() - 4) + ".manifest");
        data.putExtra("path", doc.path);
        setResult(RESULT_OK, data);
        finish();
    }
}
