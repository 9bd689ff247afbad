/*
 * Redirects SQLite database files into a caller-given directory by overriding ContextWrapper's
 * path lookup, so an open helper built on this context opens its file there. getDatabasePath makes
 * sure the directory exists, creates an empty file when needed, and returns null if either step
 * fails. openOrCreateDatabase opens that file, or returns null when there is none.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import ws.cysano.im.util.FileUtil;

public class PathDatabaseContext extends ContextWrapper {
    /**
     * Prepended to the name with no separator added, so it must end with one.
     */
    private String dir;

    public PathDatabaseContext(Context context, String dir) {
        super(context);
        this.dir = dir;
    }

    @Override
    public File getDatabasePath(String name) {
        File res = null;
        if (FileUtil.ensureDirectory(dir)) {
            boolean isFileCreateSuccess = false;
            String dbFile = dir + name;
            File theFile = new File(dbFile);
            // Creates an empty file in advance; a null result means the directory or the file
            // could not be made.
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
        // The mode, factory and errorHandler arguments are ignored, and the file opens with no
        // cursor factory.
        return file != null ? SQLiteDatabase.openOrCreateDatabase(file, null) : null;
    }
}
