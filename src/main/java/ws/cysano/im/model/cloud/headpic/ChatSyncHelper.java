/*
 * Moves key backup entries between the key backup manager and an AES key table in both directions.
 * exportData collects the manager's entries, converts each with copyFromLegacy and inserts the
 * whole list. restoreRecords reads AesKeyEntry rows from the database at dbPath, converts each
 * back with toLegacy and hands them to a new manager to restore. reset deletes all AES key rows.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.backup.AesKeyTableOperation;
import ws.cysano.im.model.block.table.AesKeyEntry;
import ws.cysano.im.model.keybackup.KeyBackupEntry;
import ws.cysano.im.model.keybackup.KeyBackupManager;

public class ChatSyncHelper {

    public static void reset() {
        AesKeyTableOperation.deleteAllAesKeys();
    }

    public static void exportData(Context context) {
        // aeskey
        KeyBackupManager keyBackupManager = new KeyBackupManager();
        ArrayList<KeyBackupEntry> keyBackupEntries = keyBackupManager.collectEntries(context);
        ArrayList<AesKeyEntry> aesKeys = new ArrayList<>();
        for (KeyBackupEntry e : keyBackupEntries) {
            AesKeyEntry entry = new AesKeyEntry();
            entry.copyFromLegacy(e);
            aesKeys.add(entry);
        }
        // The converted entries are inserted once, after the loop, as a single list.
        AesKeyTableOperation.insertAllAesKeys(aesKeys);
    }

    public static void restoreRecords(String dbPath, Context context) {
        ArrayList<AesKeyEntry> aesKeys = AesKeyTableOperation.getAesKeys(dbPath);
        ArrayList<KeyBackupEntry> keyBackupEntries = new ArrayList<>();
        for (AesKeyEntry aesKey : aesKeys) {
            KeyBackupEntry entry = aesKey.toLegacy();
            keyBackupEntries.add(entry);
        }
        KeyBackupManager keyBackupManager = new KeyBackupManager();
        keyBackupManager.restoreEntries(keyBackupEntries, context);
    }
}
