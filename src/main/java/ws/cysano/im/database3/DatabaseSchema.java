package ws.cysano.im.database3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The name most table classes use for kexin.db: DatabaseSchema.getInstance returns the helper,
 * which is a DatabaseSchema, and DatabaseSchema.helper, DatabaseSchema.closeCursor and the
 * column alias classes are DatabaseManager's own static members, reached through this name.
 * DatabaseManager.DatabaseHelper is the one subclass.
 */
public abstract class DatabaseSchema extends DatabaseManager {

	protected DatabaseSchema(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
}
