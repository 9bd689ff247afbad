/*
 * doInBackground hands its arguments to backupOrRestore, where the first string selects
 * "backupDatabase" or "restroeDatabase" and the second is appended to each backup file name.
 * Backup creates three files in backupDir but copies data only into the BCL and BTL ones; restore
 * copies those two back over the app databases. The result is the int returned by Log.d, or null
 * for any other method name.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.PrivateNumberUtils;

/**
 * Copies BCL.db and BTL_2015.db between the app databases and StoragePaths.backupDir. The
 * parameters are the method name followed by a postfix.
 */
public class DatabaseBackupTask extends AsyncTask {

    private Context context;

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only when the array passed in is itself a String[].
        String[] para = (String[]) params;

        return backupOrRestore(para);
    }

    public DatabaseBackupTask(Context context) {
        this.context = context;
    }

    protected Integer backupOrRestore(String... arg0) {
        File bclDb = context.getDatabasePath("BCL.db");
        File btlDb = context.getDatabasePath("BTL_2015.db");
        context.getDatabasePath("MSGCloud.db");

        String privatePath = "/data/data/" + context.getApplicationContext().getPackageName() + "/databases";
        File privateDir = new File(privatePath);

        if (!privateDir.exists()) {
            privateDir.mkdirs();
        }

        // The argument array must hold at least two strings.
        String method = arg0[0];
        String postfix = arg0[1];

        PrivateNumberUtils.ensureDirectory(StoragePaths.backupDir);

        // For example a postfix "_1" gives backupDir + "BCL.db_1".
        File bclBack = new File(StoragePaths.backupDir + "BCL.db" + postfix);
        File btlBack = new File(StoragePaths.backupDir + "BTL_2015.db" + postfix);
        File msgBack = new File(StoragePaths.backupDir + "MSGCloud.db" + postfix);

        if (method.equals("backupDatabase")) {
            try {
                bclBack.createNewFile();
                btlBack.createNewFile();
                msgBack.createNewFile();
                copyFile(bclDb, bclBack);
                copyFile(btlDb, btlBack);
                return Log.d("backup", "success");
            } catch (Exception e) {
                e.printStackTrace();
                return Log.d("backup", "fail");
            }
        } else if (method.equals("restroeDatabase")) {
            try {
                copyFile(bclBack, bclDb);
                copyFile(btlBack, btlDb);
                return Log.d("restore", "success");
            } catch (Exception e) {
                e.printStackTrace();
                return Log.d("restore", "fail");
            }
        }
        return null;
    }

    /**
     * Copies the whole source from position 0 into dst, replacing its contents, and closes both
     * channels whether or not the transfer throws; errors are printed and rethrown.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
