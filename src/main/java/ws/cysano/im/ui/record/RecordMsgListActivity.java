/*
 * Lists the current user's saved recordings in descending createTime text order and opens
 * RecordMsgDetailActivity for a tapped row. onCreate sets up the list, makes sure the user's
 * record and temp folders exist, and registers a receiver that closes the screen when a PIN check
 * reports failure. onResume reloads the list from RecordFileStore each time, so renames and
 * deletions made on the detail screen show on return. Each launch of the detail screen carries the
 * record plus nameList, the extension-less names it uses to reject duplicate renames. onDestroy
 * deletes the temp folder.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.recordfile.RecordFileStore;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class RecordMsgListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView listView;
    private RecordHistoryAdapter adapter;
    private ArrayList<RecordData> records;
    private LoadingDialog loadingDialog;
    private RecordFileStore recordRepository;
    private static String logTag = "RecordChatListActivity";
    /**
     * Rebuilt in refreshList in the same order as records; the same list object is handed to every
     * detail screen.
     */
    private ArrayList<String> nameList = new ArrayList<String>();

    /**
     * Handles what 203 by closing the loading dialog and opening the detail screen for the row
     * whose index is in arg1, with the same extras that onItemClick uses.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 203:
                    dismissLoading();
                    int pos = msg.arg1;
                    RecordData recordData = records.get(pos);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    bundle.putSerializable("recordData", recordData);
                    bundle.putSerializable("nameList", nameList);

                    intent.putExtras(bundle);

                    intent.setClass(RecordMsgListActivity.this, RecordMsgDetailActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_chat_list);
        initViews();
        initData();
        registerPinReceiver();

    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.record_chat_list_lv);
        listView.setOnItemClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        DotLockHelper.checkDotLock(this, 255, 32);// 检查点阵锁
    }

    private void initData() {
        ensureDirectories();
        recordRepository = new RecordFileStore();
    }

    /**
     * Closes the screen when an ACTION_PIN broadcast arrives without input_correct set to true; a
     * missing extra counts as false.
     */
    private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("input_correct", false)) {
                    finish();
                }
            }
        }
    };

    private void registerPinReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(pinReceiver, intentFilter);
    }

    private void dismissLoading() {
        // Dismissing is skipped while the activity is finishing, so the dialog is not touched on a
        // closing window.
        if ((loadingDialog != null) && (loadingDialog.isShowing()) && (!isFinishing())) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshList();
    }

    private void refreshList() {
        // The list object is reused after the first load, so the adapter and records keep pointing
        // at the same data.
        if (records == null) {
            records = new ArrayList<RecordData>();
        } else {
            records.clear();
        }

        records.addAll(recordRepository.listRecords());
        // An ascending sort followed by a reverse gives descending order of createTime, compared
        // as text with case ignored.
        Collections.sort(records, new RecordListDateComparator());
        Collections.reverse(records);

        if (adapter == null) {
            adapter = new RecordHistoryAdapter(this, records);
        } else {
            adapter.setRecords(records);
        }

        nameList.clear();
        for (RecordData recordData : records) {
            String nameVal = PrivateDocUtils.stripExtension(recordData.name);
            nameList.add(nameVal);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released here, and the per-user temp folder is
        // removed along with its contents.
        unregisterReceiver(pinReceiver);
        String tmpRecordPath = StoragePaths.recordMsgsDir
                + String.valueOf(AppDataManager.peekInstance().getCurrentUserId()) + "/temp";
        FileUtil.deleteDirectory(tmpRecordPath);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastClickWithin(1000L)) {
            return;
        }

        switch (v.getId()) {
            case R.id.record_chat_list_back_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void ensureDirectories() {
        // Paths are recordMsgsDir followed by the current user id; a user id of 42 gives
        // recordMsgsDir + "42" and recordMsgsDir + "42/temp".
        String prefix = StoragePaths.recordMsgsDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId());

        File dir = new File(prefix);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(prefix + "/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rapid repeat taps are ignored so that only one detail screen opens.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        Logger.debug(logTag, "start onItemClick, position =" + position);
        if (records != null) {
            RecordData recordData = records.get(position);

            if (null != recordData) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("recordData", recordData);
                bundle.putSerializable("nameList", nameList);
                intent.putExtras(bundle);

                intent.setClass(RecordMsgListActivity.this, RecordMsgDetailActivity.class);
                startActivity(intent);
            }
        }

    }

    // record list comparator by creation time
    private class RecordListDateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByDateTime((RecordData) lhs, (RecordData) rhs);
        }

        public int compareByDateTime(RecordData left, RecordData right) {
            // Plain text order of createTime, so it matches time order only when every createTime
            // uses the same fixed-width format.
            return left.createTime.compareToIgnoreCase(right.createTime);
        }
    }

}
