/*
 * Writes app data into an SQLite backup file in the cloud temp directory and restores it from
 * there. backupTables copies timestamp, item, password-folder and contact data. backupAllData
 * writes account rows and one key-chain entry per account, plus one for a generated default
 * account with groupId 0, then calls backupRsaKeys for the public and private key. restoreAllData
 * reads the same file back: it restores accounts and keys into kexin.db in that directory,
 * restores content tables only when the auto-restore setting read from kexin.db is false, then
 * restores RSA keys and history. Both directions use the path StoragePaths.cloudTempDir plus
 * SdCardDbHelper.dbName.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database2.ContactTable;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database2.HiddenContactTable;
import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.database2.KeyChainTable;
import ws.cysano.im.database2.PwdUserTable;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.cloud.media.MediaBlob;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.cloud.headpic.ContactSyncHelper;
import ws.cysano.im.model.cloud.headpic.ItemTransferHelper;
import ws.cysano.im.model.cloud.headpic.PasswordFolderSync;
import ws.cysano.im.model.cloud.headpic.TimestampConverter;
import ws.cysano.im.model.crypto2.KeyManager;
import ws.cysano.im.model.keybackup.RsaKeyRestorer;
import ws.cysano.im.model.local_crypto.EncryptedPayload;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.local_crypto.cipher.KeyBundle;
import ws.cysano.im.model.local_crypto.cipher.KeyRestorer;
import ws.cysano.im.model.local_crypto.cipher.VersionedCodec;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class DatabaseBackupManager {
    private static String dataPath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/ws.cysano.im/";

    public static boolean backupTables(Context context) {
        // bool is never changed, so the method returns true whatever the helpers below do.
        boolean bool = true;
        String backupFilePath = StoragePaths.cloudTempDir;
        FileUtil.ensureDirectory(backupFilePath);
        String backupFileName = backupFilePath + SdCardDbHelper.dbName;

        // Every helper receives the same backup path. Contact data is first migrated from kexin.db
        // in the temp directory, and then group and hidden-contact rows are added.
        TimestampConverter.removeAll(context, backupFileName);
        ItemTransferHelper.removeItems(context, backupFileName);
        PasswordFolderSync.syncPasswordItems(context, backupFileName);
        String contactFilePath = StoragePaths.cloudTempDir + "kexin.db";
        ContactSyncHelper.migrateContacts(contactFilePath, backupFileName);
        // Writes one simple row per group known to AppDataManager, then one full row per
        // hidden-contact detail.
        for (Contact contact : AppDataManager.peekInstance().getGroups()) {
            ContactTable.insertSimpleContact(context, contact, backupFileName);
        }
        for (ContactField field : HiddenContactDao.loadAllDetails(context)) {
            ContactTable.insertContact(field, context, backupFileName);
        }

        return bool;
    }

    public static boolean backupAllData(Context context) {
        String backupFilePath = StoragePaths.cloudTempDir;
        FileUtil.ensureDirectory(backupFilePath);
        String backupFileName = backupFilePath + SdCardDbHelper.dbName;

        boolean bool = true;

        List<ProfileDetail> userList = AccountStore.loadAll(context);
        VersionedCodec versionedCoder = new VersionedCodec();
        Md5Hasher md5 = new Md5Hasher();
        ProfileDetail defaultUser = new ProfileDetail();
        defaultUser.groupId = 0;
        // The default account's name is the MD5 hex of a random six-character string, so it
        // differs each run. That name is both the key bundle identity and the blob's filePath,
        // which restore passes back to checkKeyBundle.
        defaultUser.name = md5.md5Hex(StringUtil.randomString(6).getBytes());
        {
            KeyBundle keyBundle = versionedCoder.createKeyBundle(String.valueOf(defaultUser.groupId), defaultUser.name, "KEY_SECRET_PLACEHOLDER", 16);
            MediaBlob mediaBlob = new MediaBlob();
            mediaBlob.mediaType = 1;
            mediaBlob.data = keyBundle.getEncryptedData();
            mediaBlob.filePath = defaultUser.name;
            // restoreAllData reads the user id as the text after the last "_" in this tag, so the
            // tag must end in the numeric id.
            mediaBlob.fileName = AppPackageUtil.buildKeyTag(defaultUser.groupId, context);
            KeyChainTable.insertKeyChain(mediaBlob, context, backupFileName);
        }

        // Each stored account gets a user row and a type-1 key entry built the same way as the
        // default account's.
        for(ProfileDetail user : userList) {
            PwdUserTable.addUser(user, context, backupFileName);
            KeyBundle keyBundle = versionedCoder.createKeyBundle(String.valueOf(user.groupId), user.name, "KEY_SECRET_PLACEHOLDER", 16);
            MediaBlob mediaBlob = new MediaBlob();
            mediaBlob.mediaType = 1;
            mediaBlob.data = keyBundle.getEncryptedData();
            mediaBlob.filePath = user.name;
            mediaBlob.fileName = AppPackageUtil.buildKeyTag(user.groupId, context);
            KeyChainTable.insertKeyChain(mediaBlob, context, backupFileName);
        }

        // RSA entries are written after all type-1 entries.
        backupRsaKeys(context, backupFileName);

        return bool;
    }

    /**
     * Backs up the RSA public and private keys into the given backup database.
     */
    public static void backupRsaKeys(Context context, String backupFile) {
        KeyManager manager = new KeyManager();

        // save public key, unencrypted
        byte[] pubBytes = manager.getMyPublicKeyBytes();
        MediaBlob mediaBlob = new MediaBlob();
        // Type 2 holds the public key as raw bytes; fileName carries the current user id as text.
        mediaBlob.mediaType = 2;
        mediaBlob.data = pubBytes;
        mediaBlob.fileName = AppDataManager.peekInstance().getOrCreateUserSettings().userId + "";
        // A failed insert is retried once, and only the retry's result is logged. The method
        // reports nothing to its caller.
        if (!KeyChainTable.insertKeyChain(mediaBlob, context, backupFile)) {
            Logger.error("RsaKeyBackup", "add public failed!");
            Logger.info(
                    "RsaKeyBackup",
                    "try add again, ret:"
                            + KeyChainTable.insertKeyChain(mediaBlob, context, backupFile));
        }

        // save private key, encrypted
        VersionedCodec crypto = new VersionedCodec();
        // The private key is encrypted with the fixed secret and 16 before being stored as type 3.
        byte[] priBytes = crypto.encryptWithDerivedKey(manager.getMyPrivateKeyBytes(), 
                "KEY_SECRET_PLACEHOLDER", 16);

        mediaBlob = new MediaBlob();
        mediaBlob.mediaType = 3;
        mediaBlob.data = priBytes;
        mediaBlob.fileName = AppDataManager.peekInstance().getOrCreateUserSettings().userId + "";
        if (!KeyChainTable.insertKeyChain(mediaBlob, context, backupFile)) {
            Logger.error("RsaKeyBackup", "add private failed!");
            Logger.info(
                    "RsaKeyBackup",
                    "try add again, ret:"
                            + KeyChainTable.insertKeyChain(mediaBlob, context, backupFile));
        }
    }

    public static boolean restoreAllData(Context context) {
        boolean bool = true;

        String cloudTempDir = StoragePaths.cloudTempDir;
        File tmpDatafolder = new File(cloudTempDir);
        // Returns false before any work if the temp directory is missing.
        if (!tmpDatafolder.isDirectory()) {
            return false;
        }
        String destMiLiaoDb = cloudTempDir + SdCardDbHelper.dbName;
        File miliaoDbFile = new File(destMiLiaoDb);
        // Closes every DatabaseManager connection before the file check, even when the method then
        // returns false.
        DatabaseManager.getInstance().closeAll();
        // An absent or zero-length backup file ends the restore with false.
        if (!miliaoDbFile.exists() || miliaoDbFile.length() <= 0) {
            Logger.info("DataBaseTransferManager", "miliao db not exist");
            return false;
        }

        String destKexinDb = cloudTempDir + "kexin.db";
        // Same path as destMiLiaoDb; both name the backup file.
        String destMiLiaoBackupDb = cloudTempDir + SdCardDbHelper.dbName;
        VersionedCodec versionedCoder = new VersionedCodec();

        // A null user list aborts the restore; an empty list continues.
        List<ProfileDetail> userList = PwdUserTable.getUserList(context, destMiLiaoBackupDb);
        if (userList == null) {
            Logger.error("DataBaseTransferManager", "userList is null return");
            return false;
        }

        // Key chains are loaded once, passed to addUserWithKey for every user, and reused in the
        // loop below.
        List<MediaBlob> keyChainList = KeyChainTable.loadUniqueKeyChains(context, destMiLiaoBackupDb);
        for (ProfileDetail user : userList) {
            PwdUserTable.addUserWithKey(user, context, destKexinDb, keyChainList);
        }

        ArrayList<EncryptedPayload> encryptedList = new ArrayList<EncryptedPayload>();
        LocalKeyManager manager = new LocalKeyManager();
        KeyRestorer restoreKey = new KeyRestorer();

        for (MediaBlob mediaBlob : keyChainList) {
            // The user id is the text after the last "_"; a tag ending "_12" gives 12. With no
            // "_", lastIndexOf returns -1 and the whole name is used, and Integer.valueOf throws
            // on non-numeric text.
            String userId = mediaBlob.fileName.substring(mediaBlob.fileName.lastIndexOf("_") + 1);
            // Checks the bundle with the stored user name (filePath), the same secret and 16 that
            // createKeyBundle used.
            byte[] userKey = versionedCoder.checkKeyBundle(mediaBlob.filePath, mediaBlob.data,
                    "KEY_SECRET_PLACEHOLDER", 16);
            EncryptedPayload encrypted = new EncryptedPayload();
            encrypted.type = Integer.valueOf(userId);
            encrypted.data = userKey;
            // Only keys that LocalKeyManager reports missing are restored, so keys already present
            // locally stay unchanged.
            if (manager.isKeyMissing(encrypted.type)) {
                restoreKey.restoreUserKey(encrypted.data, encrypted.type, destKexinDb);
            }
        }

        for (EncryptedPayload tmpEncrypted : encryptedList) {
            manager.putKeyIfAbsent(tmpEncrypted.type, tmpEncrypted.data);
        }

        PwdUserTable.checkToProtectMainPassword(context, destKexinDb);

        // The result is the auto-restore setting. When it is true, the timestamp, item, contact
        // and password-folder steps are skipped, while users, keys, RSA keys and history are still
        // restored.
        boolean isKexinDbExists = checkKexinDbExists();

        if (!isKexinDbExists) {
            TimestampConverter.restoreAll(context, destMiLiaoBackupDb, destKexinDb);

            ItemTransferHelper.moveItems(context, destMiLiaoBackupDb, destKexinDb);
            ItemTransferHelper.restoreItems(context, destMiLiaoBackupDb, destKexinDb);

            // Records each restored contact's region by contactId so saveHiddenContact receives it
            // along with each hidden entry.
            Map<Long, Integer> contactRegions = new HashMap<Long, Integer>();
            for (Contact contact : ContactTable.loadSimpleContacts(context, destMiLiaoBackupDb)) {
                ContactTable.insertHiddenContact(context, contact, destKexinDb);
                contactRegions.put(contact.contactId, contact.regionId);
            }
            for (ContactField field : HiddenContactTable.loadHiddenContacts(context, destMiLiaoBackupDb)) {
                HiddenContactTable.saveHiddenContact(context, field, destKexinDb, contactRegions);
            }
        }

        // Closes connections again before the RSA keys are read.
        DatabaseManager.getInstance().closeAll();

        // restore RSA key pairs
        RsaKeyRestorer rsaRestorer = new RsaKeyRestorer();
        List<MediaBlob> myRsaKeyList = KeyChainTable.loadKeyChains(context, destMiLiaoBackupDb);
        // Runs only when exactly two RSA entries come back. Entry 1 is passed as restoreKeys'
        // first argument and entry 0 as its second, so the result depends on the order
        // loadKeyChains returns.
        if (myRsaKeyList != null && myRsaKeyList.size() == 2) {
            rsaRestorer.restoreKeys(myRsaKeyList.get(1).data, myRsaKeyList.get(0).data, context,
                    destKexinDb);
        }

        if (!isKexinDbExists) {
            PasswordFolderSync.syncFolder(context, destMiLiaoBackupDb, destKexinDb);
        }

        ContactSyncHelper.migrateHistory(destMiLiaoBackupDb, destKexinDb);

        return bool;
    }

    /**
     * mkdirs also creates missing parents; its result is not checked. For user 5 the folders are
     * recordDir and recordDir/5/temp.
     */
    public static void createTempDirs(int userId) {
        String recordPath = StoragePaths.recordDir;
        File fullRecordFolder = new File(recordPath);
        if (!fullRecordFolder.exists()) {
            fullRecordFolder.mkdirs();
        }

        File recFolder = new File(recordPath + "/" + String.valueOf(userId) + "/temp");
        if (!recFolder.exists()) {
            recFolder.mkdirs();
        }
    }

    public static void createDocumentDirs(int userId) {
        String docPath = StoragePaths.docDir;
        // The base folder uses mkdir, which creates no parents. The mkdirs calls below would
        // create it anyway along with the per-user folders.
        if (!new File(docPath).exists()) {
            new File(docPath).mkdir();
        }

        File docMyDocFolder = new File(docPath + "/" + String.valueOf(userId) + "/My Document");
        if (!docMyDocFolder.exists()) {
            docMyDocFolder.mkdirs();
        }

        File docFolder = new File(docPath + "/" + String.valueOf(userId) + "/temp");
        if (!docFolder.exists()) {
            docFolder.mkdirs();
        }
    }

    /**
     * Reads a boolean setting from kexin.db in the temp directory.
     *
     * @return the stored setting value
     */
    private static boolean checkKexinDbExists() {
        boolean result = false;
        String filePath = StoragePaths.cloudTempDir + "kexin.db";

        // Despite the method's name, this returns the stored isAutoRestoreKey setting from
        // kexin.db, not whether the file exists.
        result = SettingTable.getBooleanSetting(PreferenceKeys.isAutoRestoreKey, filePath);

        return result;
    }
}
