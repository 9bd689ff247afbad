package ws.cysano.im.ui.cmn.rss2;

/**
 * Shared state of the data migration, read and written from different threads.
 */

public class MigrationState {
    // when data migrating, it is true, else false
    public static boolean migrating = false;
    /**
     * Starts as an empty string rather than null.
     */
    public static String message = "";
}
