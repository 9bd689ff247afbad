package ws.cysano.im.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ws.cysano.im.model.paths.StoragePaths;

/**
 * Copies this app's data out to the migrate folder on the storage, where the CMN app, started
 * next, takes it over (StartupUtil.initCommon). The folder mirrors the app's data folder:
 * shared_prefs/, databases/ and files/.
 */
public class DataMigrationUtils {
    private static final String TAG = "DataMigrationUtils";

    static final String PREFS = "shared_prefs";
    static final String DATABASES = "databases";
    static final String FILES = "files";

    public static void migrateSharedPreferences(Context context) {
        copyFolder(new File(dataDir(context), PREFS), new File(StoragePaths.migrateDir, PREFS));
    }

    public static void migrateDatabase(Context context) {
        copyFolder(new File(dataDir(context), DATABASES), new File(StoragePaths.migrateDir, DATABASES));
    }

    /** The data the databases refer to outside themselves: the app's private files (keys ...). */
    public static void migrateDatabaseData(Context context) {
        copyFolder(context.getFilesDir(), new File(StoragePaths.migrateDir, FILES));
    }

    static File dataDir(Context context) {
        return context.getFilesDir().getParentFile();
    }

    /** Copies every file of from (sub folders included) into to; true when all were copied. */
    static boolean copyFolder(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) {
            Logger.info(TAG, "nothing to copy in " + from.getPath());
            return true;
        }
        if (!to.isDirectory() && !to.mkdirs()) {
            Logger.error(TAG, "cannot create " + to.getPath());
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                ok &= copyFolder(child, target);
            } else {
                try {
                    FileUtil.copyFile(child, target);
                } catch (IOException e) {
                    Logger.error(TAG, "copy " + child.getPath() + ": " + e.getMessage());
                    ok = false;
                }
            }
        }
        return ok;
    }
}
