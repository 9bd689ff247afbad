/*
 * Places SQLite database files in StoragePaths.cloudTempDir by overriding ContextWrapper's path
 * lookup, so helpers built on this context read and write there. getDatabasePath ensures the
 * directory and creates an empty file if needed, returning null on failure. openOrCreateDatabase
 * opens the file that lookup returns.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;

public class SdcardDatabaseContext extends ContextWrapper {

    public SdcardDatabaseContext(Context context) {
        super(context);
    }

    @Override
    public File getDatabasePath(String name) {
        File res = null;
        if (FileUtil.ensureDirectory(StoragePaths.cloudTempDir)) {
            boolean isFileCreateSuccess = false;
            // cloudTempDir is joined directly to the name, so it must end with a separator.
            String dbFile = StoragePaths.cloudTempDir + name;
            File theFile = new File(dbFile);
            // An existing file is returned as is; a missing one is created empty first, and a
            // failed creation yields null.
            if (!(theFile.exists())) {
                try {
                    isFileCreateSuccess = theFile.createNewFile();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
                if (isFileCreateSuccess) {
                    res = theFile;
                } else {
                    res = null;
                }
            } else {
                res = theFile;
            }
        }
        return res;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        File file = getDatabasePath(name);
        // The mode, factory and errorHandler arguments are ignored, and the file is opened with no
        // cursor factory.
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

}
