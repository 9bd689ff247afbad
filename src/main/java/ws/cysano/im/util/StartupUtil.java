package ws.cysano.im.util;

import android.content.Context;

import java.io.File;

import ws.cysano.im.model.paths.StoragePaths;

/**
 * Start of the CMN app by the app it takes over from: the data that app copied to the migrate
 * folder (DataMigrationUtils) is taken into this app's own data folder.
 */
public class StartupUtil {
    private static final String TAG = "StartupUtil";

    private static Context appContext;

    public static void initContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Copies the migrated shared preferences, databases and files into place. Nothing happens
     * when the migrate folder holds no data.
     */
    public static void initCommon() {
        if (appContext == null) {
            Logger.error(TAG, "initCommon before initContext");
            return;
        }
        File source = new File(StoragePaths.migrateDir);
        if (!source.isDirectory()) {
            Logger.info(TAG, "no migrated data in " + source.getPath());
            return;
        }
        File dataDir = DataMigrationUtils.dataDir(appContext);
        DataMigrationUtils.copyFolder(new File(source, DataMigrationUtils.PREFS),
                new File(dataDir, DataMigrationUtils.PREFS));
        DataMigrationUtils.copyFolder(new File(source, DataMigrationUtils.DATABASES),
                new File(dataDir, DataMigrationUtils.DATABASES));
        DataMigrationUtils.copyFolder(new File(source, DataMigrationUtils.FILES),
                appContext.getFilesDir());
        Logger.info(TAG, "migrated data taken over from " + source.getPath());
    }
}
