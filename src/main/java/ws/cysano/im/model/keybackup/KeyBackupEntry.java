/*
 * Plain record of one backed-up key, written by KeyBackupManager.collectEntries and read by
 * restoreEntries.
 */
package ws.cysano.im.model.keybackup;

public class KeyBackupEntry {
    public String encodedData;
    public long ownerId;
    public long keyId;
    public int keyType;
    public int storageFlag;
}
