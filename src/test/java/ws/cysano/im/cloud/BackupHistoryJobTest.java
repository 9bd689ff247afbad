package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.ui.cloud.CloudBackupHistoryActivity;
import ws.cysano.privatecall.R;

/**
 * Backup history job: finished and cancelled backups recorded by the backup service are listed,
 * newest first; a paused backup is not.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupHistoryJobTest {

    private static int recordBackup(Context ctx, long start, int status) {
        // the same fields CMCoreService.createBackupRecord fills
        BlockItem item = new BlockItem();
        item.name = "test device";
        item.count = 1;
        item.path = "android";
        item.endTime = item.timestamp = start;
        item.msgType = 1;
        item.content = "1";
        item.size = 0L;
        int id = (int) BackupTaskDao.insertTask(ctx, item);
        BackupTaskDao.updateTask(ctx, 2048L, "v" + id, start + 60000L, id);
        BackupTaskDao.updateTaskStatus(ctx, status, id);
        return id;
    }

    @Test
    public void historyListsFinishedAndCancelledBackups() {
        Context ctx = RuntimeEnvironment.getApplication();
        int done = recordBackup(ctx, 1700000000000L, 5);
        recordBackup(ctx, 1700001000000L, 6);
        int cancelled = recordBackup(ctx, 1700002000000L, 7);

        BlockItem latest = BackupTaskDao.getLatestTask(ctx);
        assertEquals(cancelled, latest.type);
        assertEquals(1700002000000L, latest.timestamp);
        assertEquals(1700002060000L, latest.endTime);
        assertEquals(2048L, latest.size);
        assertEquals(1, latest.count);

        CloudBackupHistoryActivity activity =
                Robolectric.buildActivity(CloudBackupHistoryActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.backup_history_lv);
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        assertEquals(2, adapter.getCount());

        View first = adapter.getView(0, null, list);
        assertEquals(activity.getString(R.string.Key_6252_canceled),
                ((TextView) first.findViewById(R.id.back_item_type)).getText().toString());
        View second = adapter.getView(1, null, list);
        assertEquals(activity.getString(R.string.Key_6251_succeed),
                ((TextView) second.findViewById(R.id.back_item_type)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.back_item_duration_size).getVisibility());
        assertEquals(done, BackupTaskDao.getTaskById(ctx, done).type);
    }
}
