/*
 * Lists up to ten entries returned by BackupTaskDao.getPendingTaskList in a StretchListView; a
 * click sent to onClick from either back view closes the screen.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.model.block.BlockItemList;
import ws.cysano.im.ui.cloud.history.BackupHistoryAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.privatecall.R;

public class CloudBackupHistoryActivity extends BaseActivity implements View.OnClickListener {
    private StretchListView historyList;
    /**
     * The adapter is created only when the DAO returns a list.
     */
    private BackupHistoryAdapter historyAdapter;
    private BlockItemList backupHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_history);
        initViews();
        initData();
    }

    private void initViews() {
        historyList = (StretchListView) findViewById(R.id.backup_history_lv);
    }

    private void initData() {
        // A null list skips all setup and leaves the list view without an adapter.
        backupHistory = BackupTaskDao.getPendingTaskList(this);
        if (backupHistory != null) {
            historyAdapter = new BackupHistoryAdapter(this);
            historyList.setAdapter(historyAdapter);
            // Passing null removes the dividers between rows.
            historyList.setDivider(null);
            // Longer lists are cut to their first ten entries, indices 0 to 9, which are copied
            // into a new BlockItemList; with 25 tasks only the first 10 are shown.
            if (backupHistory.size() > 10) {
                BlockItemList subList = new BlockItemList();
                subList.addAll(backupHistory.subList(0, 10));
                historyAdapter.updateRecords(subList);
            } else {
                historyAdapter.updateRecords(backupHistory);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_history_top_layout_left:
            case R.id.backup_history_left_tv:
                this.finish();
                break;
        }
    }
}
