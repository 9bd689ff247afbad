package ws.cysano.im.database3;

/**
 * The name most table classes use for DatabaseManager: kexin.db, its helper, its tables and its
 * upgrade steps all live there. DatabaseSchema.getInstance, DatabaseSchema.helper,
 * DatabaseSchema.closeCursor and the column alias classes are DatabaseManager's own static
 * members, reached through this name.
 */
public class DatabaseSchema extends DatabaseManager {

	private DatabaseSchema() {
	}
}
