package ws.cysano.im.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.DatabaseBackupTask;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

/**
 * Static helpers for the app's files and storage, the network state, the install channel and
 * version, and a few app-wide flags. The plain file helpers of the chat media FileUtil (string
 * copyFile, md5, bitmaps ...) are reached through this class as well.
 */
public class FileUtil extends ws.cysano.im.ui.chat.media.FileUtil {
    private static final String TAG = "FileUtil";

    /** Free space asked for when a caller gives no size of its own: 100 KB, as WelcomeActivity. */
    private static final long DEFAULT_MIN_FREE_BYTES = 100 * 1024L;

    /** Manifest meta-data that names the market channel this build was made for. */
    private static final String CHANNEL_META_KEY = "CHANNEL";

    // ------------------------------------------------------------------ files and folders

    /** Creates the directory and its parents when missing; true when it exists afterwards. */
    public static boolean ensureDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (dir.isDirectory()) {
            return true;
        }
        return dir.mkdirs();
    }

    /** Puts an empty ".nomedia" file in the folder, so the media scanner skips it. */
    public static void ensureMediaHidden(String path) {
        if (!ensureDirectory(path)) {
            return;
        }
        File noMedia = new File(path, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                Logger.error(TAG, "ensureMediaHidden: " + e.getMessage());
            }
        }
    }

    /** Deletes a file, or a folder with everything under it. A missing file is left alone. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete()) {
            Logger.warn(TAG, "delete failed: " + file.getPath());
        }
    }

    public static void deleteDirectory(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /** Deletes everything inside the folder and keeps the folder itself. */
    public static void clearDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    public static void clearDirectory(String path) {
        if (path != null) {
            clearDirectory(new File(path));
        }
    }

    /** Counts the files under dir, its sub folders included, whose names end with suffix. */
    public static int countFilesWithSuffix(File dir, String suffix) {
        if (dir == null || !dir.isDirectory()) {
            return 0;
        }
        int count = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    count += countFilesWithSuffix(child, suffix);
                } else if (suffix == null || child.getName().endsWith(suffix)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The number of blockSize blocks the files take, each file rounded up on its own, the way the
     * segmented file crypto reports one onProgress per block.
     */
    public static int countBlocks(List<String> paths, int blockSize) {
        int total = 0;
        if (paths == null || blockSize <= 0) {
            return 0;
        }
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            long length = new File(path).length();
            total += (int) ((length + blockSize - 1) / blockSize);
        }
        return total;
    }

    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Renames the file when it can, else copies it and deletes the source. */
    public static void moveFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            throw new IOException("source missing: " + src.getPath());
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (dst.exists()) {
            dst.delete();
        }
        if (!src.renameTo(dst)) {
            copyFile(src, dst);
            if (!src.delete()) {
                throw new IOException("cannot delete source: " + src.getPath());
            }
        }
    }

    public static long getFileLength(String path) {
        if (path == null) {
            return 0L;
        }
        return new File(path).length();
    }

    /** True for a null or empty path string. */
    public static boolean isEmpty(String path) {
        return path == null || path.length() == 0;
    }

    /**
     * Where the stream copy of a decrypted video goes: beside it, "_convert" before the
     * extension, e.g. ".../temp/a.mp4" gives ".../temp/a_convert.mp4".
     */
    public static String getConvertedPath(String path) {
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf(File.separatorChar);
        if (dot > slash) {
            return path.substring(0, dot) + "_convert" + path.substring(dot);
        }
        return path + "_convert";
    }

    /**
     * A hidden item's thumbnail keeps the item's own name under hidden/thumbnails, which the
     * caller has already put into the path, so the path is the thumbnail's path.
     */
    public static String getThumbnailPath(String path) {
        return path;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    // ------------------------------------------------------------------ storage

    public static boolean isSdcardMounted(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's private storage exists and can be written. */
    public static boolean isInternalReady(Context context) {
        File dir = context.getFilesDir();
        if (dir == null) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return dir.canWrite() && dir.getUsableSpace() > 0;
    }

    /** Free bytes on the external storage, 0 when it is not mounted. */
    public static long getAvailableSpace(Context context) {
        if (!isSdcardMounted(context)) {
            return 0L;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "getAvailableSpace: " + e.getMessage());
            return 0L;
        }
    }

    /**
     * 1 when the external storage is mounted with at least requiredKb kilobytes free, 2 when it
     * is not mounted, 3 when it is short of space.
     */
    public static int checkSdcardState(int requiredKb, Context context) {
        if (!isSdcardMounted(context)) {
            return 2;
        }
        if (getAvailableSpace(context) < requiredKb * 1024L) {
            return 3;
        }
        return 1;
    }

    public static boolean hasEnoughSpace(Context context, boolean showTip) {
        return hasEnoughSpace(context, showTip, DEFAULT_MIN_FREE_BYTES);
    }

    /**
     * True when the external storage is mounted and has minBytes free. Otherwise, with showTip,
     * a toast tells which of the two is wrong.
     */
    public static boolean hasEnoughSpace(Context context, boolean showTip, long minBytes) {
        if (!isSdcardMounted(context)) {
            if (showTip) {
                showToast(context, R.string.not_have_the_sdcard, Toast.LENGTH_LONG);
            }
            return false;
        }
        if (getAvailableSpace(context) < minBytes) {
            if (showTip) {
                showToast(context, R.string.sdcard_in_your_device_runs_out_of_space, Toast.LENGTH_LONG);
            }
            return false;
        }
        return true;
    }

    /** Creates the app's root folder when the storage is there, hidden from the media scanner. */
    public static void initStorage(Context context) {
        if (isSdcardMounted(context)) {
            ensureMediaHidden(StoragePaths.rootDir);
        }
    }

    /** Creates the app's folders under the storage root; the media folders get a ".nomedia". */
    public static void initDirectories() {
        String[] dirs = {StoragePaths.rootDir, StoragePaths.dataDir, StoragePaths.logDir,
                StoragePaths.docDir, StoragePaths.recordDir, StoragePaths.voicemailDir,
                StoragePaths.downloadDir, StoragePaths.backupDir};
        for (String dir : dirs) {
            ensureDirectory(dir);
        }
        ensureMediaHidden(StoragePaths.imagesDir);
        ensureMediaHidden(StoragePaths.videoDir);
        ensureMediaHidden(StoragePaths.hiddenImagesDir);
        ensureMediaHidden(StoragePaths.hiddenVideoDir);
    }

    /** Clears the app's cache folders, internal and external. */
    public static void clearCache(Context context) {
        clearDirectory(context.getCacheDir());
        File external = context.getExternalCacheDir();
        if (external != null) {
            clearDirectory(external);
        }
    }

    /**
     * On going to the background the decrypted temp copies are removed, so no plain copy of a
     * protected file stays on the storage while the app is not in front.
     */
    public static void onEnterBackground(Context context) {
        clearDirectory(StoragePaths.vmDecTmpDir);
        clearDirectory(StoragePaths.chatImgTmpDir);
        clearDirectory(StoragePaths.chatVideoTmpDir);
    }

    public static long getKexinDbSize(Context context) {
        return context.getDatabasePath("kexin.db").length();
    }

    /** The other databases the app keeps beside kexin.db. */
    public static long getSettingsDbSize(Context context) {
        File dbDir = context.getDatabasePath("kexin.db").getParentFile();
        long size = 0L;
        if (dbDir != null) {
            File[] files = dbDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && !f.getName().startsWith("kexin.db")) {
                        size += f.length();
                    }
                }
            }
        }
        return size;
    }

    public static long getSharedPrefsSize(Context context) {
        File dataDir = context.getFilesDir().getParentFile();
        return sizeOf(new File(dataDir, "shared_prefs"));
    }

    /** Time stamp (milliseconds) recorded when the data leaves for the other app. */
    public static String getTimestamp(Context context) {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The app being started by the old app to take over its data: the migration check is opened
     * again, so the data is migrated anew.
     */
    public static void prepareMigration(Context context) {
        SettingDao.saveSetting(PreferenceKeys.dataMigrateCheckedKey, false, context);
    }

    /**
     * The newest database backup set, as the name part after the database file name (for
     * "BCL.db2015-03-01 12-00-00.s" that is "2015-03-01 12-00-00.s"); null when there is none.
     */
    public static String getLatestBackupFile() {
        File dir = new File(StoragePaths.backupDir);
        File[] files = dir.listFiles();
        String latest = null;
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.startsWith("BCL.db") && name.endsWith(".s")) {
                    String postfix = name.substring("BCL.db".length());
                    if (latest == null || postfix.compareTo(latest) > 0) {
                        latest = postfix;
                    }
                }
            }
        }
        return latest;
    }

    /** Copies the backup set named by postfix back over the live databases. */
    public static void restoreBackup(Context context, String postfix) {
        if (postfix == null) {
            return;
        }
        new DatabaseBackupTask(context).execute(new String[]{"restroeDatabase", postfix});
    }

    // ------------------------------------------------------------------ log export

    /** Copies the app's own log files (the files folder's *.log) into the log folder. */
    public static void copyLogFiles(Context context) {
        ensureDirectory(StoragePaths.logDir);
        File[] logs = context.getFilesDir().listFiles();
        if (logs == null) {
            return;
        }
        for (File log : logs) {
            if (log.isFile() && log.getName().endsWith(".log")) {
                try {
                    copyFile(log, new File(StoragePaths.logDir + "app_" + log.getName()));
                } catch (IOException e) {
                    Logger.error(TAG, "copyLogFiles: " + e.getMessage());
                }
            }
        }
    }

    public static void deleteExportedLogs() {
        File[] files = new File(StoragePaths.logDir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("app_")) {
                    deleteFile(f);
                }
            }
        }
    }

    /** Copies the app's preference files into the log folder, under settings/. */
    public static void exportSettings(Context context) {
        File prefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        File[] files = prefsDir.listFiles();
        if (files == null) {
            return;
        }
        File target = new File(StoragePaths.logDir, "settings");
        target.mkdirs();
        for (File f : files) {
            try {
                copyFile(f, new File(target, f.getName()));
            } catch (IOException e) {
                Logger.error(TAG, "exportSettings: " + e.getMessage());
            }
        }
    }

    public static void deleteExportedSettings() {
        deleteFile(new File(StoragePaths.logDir, "settings"));
    }

    public static void deleteLogFile(String name) {
        deleteFile(new File(StoragePaths.logDir, name));
    }

    /** Copies every app database into the log folder, under databases/. */
    public static void exportDatabases(Context context) {
        File dbDir = context.getDatabasePath("kexin.db").getParentFile();
        File[] files = dbDir == null ? null : dbDir.listFiles();
        if (files == null) {
            return;
        }
        File target = new File(StoragePaths.logDir, "databases");
        target.mkdirs();
        for (File f : files) {
            try {
                copyFile(f, new File(target, f.getName()));
            } catch (IOException e) {
                Logger.error(TAG, "exportDatabases: " + e.getMessage());
            }
        }
    }

    /** Copies MSGCloud.db (and, with withJournal, its journal) into the log folder. */
    public static void exportCloudDatabase(Context context, boolean withJournal) {
        ensureDirectory(StoragePaths.logDir);
        File db = context.getDatabasePath("MSGCloud.db");
        try {
            if (db.exists()) {
                copyFile(db, new File(StoragePaths.logDir, db.getName()));
            }
            File journal = new File(db.getPath() + "-journal");
            if (withJournal && journal.exists()) {
                copyFile(journal, new File(StoragePaths.logDir, journal.getName()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "exportCloudDatabase: " + e.getMessage());
        }
    }

    /**
     * Writes the database encrypted into the log folder under fileName: a fresh AES-128 key
     * encrypts the file (CBC, PKCS5), and the key is sealed with the server's RSA key through
     * RsaHelper. The file holds the sealed key (Base64), a line break, the 16-byte IV, then the
     * cipher text.
     */
    public static void exportEncryptedDatabase(Context context, String fileName, String dbName) {
        File db = context.getDatabasePath(dbName);
        if (!db.exists()) {
            return;
        }
        ensureDirectory(StoragePaths.logDir);
        File out = new File(StoragePaths.logDir, fileName);
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            String sealedKey = RsaHelper.getInstance().encrypt(
                    android.util.Base64.encodeToString(key.getEncoded(), android.util.Base64.NO_WRAP));

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            OutputStream fileOut = new FileOutputStream(out);
            try {
                fileOut.write((sealedKey + "\n").getBytes("UTF-8"));
                fileOut.write(iv);
                CipherOutputStream cipherOut = new CipherOutputStream(fileOut, cipher);
                InputStream in = new FileInputStream(db);
                try {
                    copyStream(in, cipherOut);
                } finally {
                    in.close();
                    cipherOut.close();
                }
            } finally {
                fileOut.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "exportEncryptedDatabase: " + e.toString());
            out.delete();
        }
    }

    // ------------------------------------------------------------------ network

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Like isNetworkAvailable; with showTip an offline device also gets the network dialog. */
    public static boolean hasNetworkConnection(Context context, boolean showTip) {
        boolean available = isNetworkAvailable(context);
        if (!available && showTip) {
            showNetworkError(context);
        }
        return available;
    }

    public static void showNetworkError(Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.net_error_title);
        dialog.setMessage(R.string.net_error2);
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * The type NetWorkManager works with: 1 wifi (ethernet counts as wifi), 16 mobile, 0 none.
     */
    private static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 16;
        }
        return 1;
    }

    /**
     * Connectivity broadcast: records whether a network is there and hands the new type to
     * NetWorkManager, which switches or drops the server connection. Without notify only the
     * flag is updated.
     */
    public static void onConnectivityChanged(Context context, boolean notify) {
        int type = getNetworkType(context);
        AppDataManager data = AppDataManager.peekInstance();
        if (data != null) {
            data.hasNetwork = type != 0;
        }
        Logger.d(TAG, "onConnectivityChanged, type:" + type);
        if (notify) {
            NetWorkManager.onNetworkTypeChanged(type);
        }
    }

    /**
     * 1 online, 2 not registered on this device, 3 registered but offline, 4 no network.
     */
    public static int getNetState() {
        AppDataManager data = AppDataManager.peekInstance();
        Context context = data.getContext();
        if (!isNetworkAvailable(context)) {
            return 4;
        }
        if (data.connected) {
            return 1;
        }
        if (AccountStore.getUserCount(context) <= 0) {
            return 2;
        }
        return 3;
    }

    /** Pings and connects to the server; with async on a worker thread. */
    public static void connect(boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetWorkManager.switchConnection();
                }
            }).start();
        } else {
            NetWorkManager.switchConnection();
        }
    }

    public static void setOnline(boolean online) {
        AppDataManager.peekInstance().connected = online;
    }

    /**
     * A screen that needs the server connection is open: the idle countdown that HeartbeatManager
     * runs for the vault app is stopped.
     */
    public static void attach() {
        AppDataManager.disconnectCounter = 0;
    }

    /**
     * The screen left: the idle countdown starts, so HeartbeatManager drops the connection about
     * 300 s later unless a screen attaches again.
     */
    public static void detach() {
        AppDataManager.disconnectCounter = 1;
    }

    /** Ends the idle countdown and drops the server connection. */
    public static void resetConnection() {
        AppDataManager.disconnectCounter = 0;
        NetWorkManager.doDisconnect();
    }

    /** Reads the whole body of a GET to url as UTF-8 text; "" on any failure. */
    public static String getUrlContent(String url) {
        if (StringUtil.isEmpty(url)) {
            return "";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "getUrlContent " + url + " : " + conn.getResponseCode());
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "getUrlContent " + url + " : " + e.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ------------------------------------------------------------------ channel and version

    /**
     * The market channel of this build, from the application meta-data CHANNEL in the manifest
     * ("GooglePlay", "sanxing", ...); "" when the build names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(CHANNEL_META_KEY);
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getChannel: " + e.getMessage());
        }
        return "";
    }

    /** The installed versionName "major.middle.minor" as an AppVersion; missing parts are 0. */
    public static AppVersion getAppVersion(Context context) {
        AppVersion version = new AppVersion();
        String name = null;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getAppVersion: " + e.getMessage());
        }
        if (name != null) {
            String[] parts = name.split("\\.");
            version.majorVer = parsePart(parts, 0);
            version.middleVer = parsePart(parts, 1);
            version.minorVer = parsePart(parts, 2);
        }
        return version;
    }

    private static int parsePart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("[^0-9].*$", "");
        try {
            return digits.length() == 0 ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Compares the latest store version the server names with the installed one: 0 when this
     * install is current (or the server names none), 1 when the store's major version is newer
     * (upgrade required), 2 when only the middle or minor version is newer (upgrade offered).
     */
    public static int compareProductStoreVersion(Context context, AppVersion latest) {
        if (latest == null || (latest.majorVer == 0 && latest.middleVer == 0 && latest.minorVer == 0)) {
            return 0;
        }
        AppVersion local = getAppVersion(context);
        if (latest.majorVer > local.majorVer) {
            return 1;
        }
        if (latest.majorVer < local.majorVer) {
            return 0;
        }
        if (latest.middleVer > local.middleVer
                || (latest.middleVer == local.middleVer && latest.minorVer > local.minorVer)) {
            return 2;
        }
        return 0;
    }

    /**
     * The optional-upgrade hint shows at most once a day; true records the time it is shown.
     */
    public static boolean shouldShowUpgradeHint(Context context) {
        long last = PreferenceKeys.getLong2("upgradeHintTime", context);
        long now = System.currentTimeMillis();
        if (now - last < 24L * 60 * 60 * 1000 && now >= last) {
            return false;
        }
        PreferenceKeys.putLong2("upgradeHintTime", now, context);
        return true;
    }

    /** Drops the stored vault transfer version before the config answer stores a new one. */
    public static void clearVersionCache(Context context) {
        PreferenceKeys.putInt2("CysaNoVaultTransferFormalVersion", 0, context);
    }

    /** The installer was started: the upgrade hint is not shown again today. */
    public static void onApkInstallLaunched(Context context) {
        PreferenceKeys.putLong2("upgradeHintTime", System.currentTimeMillis(), context);
    }

    // ------------------------------------------------------------------ purchases

    /**
     * Brings the premium "in use" state in line with the stored purchases (the vault app keeps it
     * under PremiumUseState, the others under NewPremiumUseState) and tells the screens.
     */
    public static void refreshPremiumState(Context context) {
        if (context == null) {
            return;
        }
        boolean purchased = PremiumFeatures.isPremiumPurchased();
        String key = AppPackageUtil.isVaultApp(context) ? "PremiumUseState" : "NewPremiumUseState";
        PreferenceKeys.putInt2(key, purchased ? 1 : 0, context);
        BroadcastActions.sendBroadcast(BroadcastActions.actionPremiumUpdate, context);
    }

    /**
     * Builds from the Google Play channel sell through Google Play only, so the in-app choice of
     * other payment methods (and the help row about them) is not offered there.
     */
    public static boolean isPayDialogDisabled(Context context) {
        return "GooglePlay".equalsIgnoreCase(getChannel(context));
    }

    /** Users in China pay through Alipay. */
    public static boolean isAlipayUser(Context context) {
        return isChinaRegion(context);
    }

    // ------------------------------------------------------------------ locale and device

    public static boolean isChinaRegion(Context context) {
        return "CN".equalsIgnoreCase(PhoneUtil.getLocalCountry(context).domainName);
    }

    public static boolean isChineseLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /** A large or extra-large screen counts as a pad. */
    public static boolean isPad(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceBrand(Context context) {
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
    }

    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    /** The native libraries are built for ARM and x86, so the CPU must run one of them. */
    public static boolean isDeviceSupported() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            abis = new String[]{Build.CPU_ABI};
        }
        for (String abi : abis) {
            if (abi != null && (abi.startsWith("arm") || abi.startsWith("x86"))) {
                return true;
            }
        }
        return false;
    }

    /** The screens are laid out for at least 320 x 480 pixels. */
    public static boolean isDisplayOk(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        return shortSide >= 320 && longSide >= 480;
    }

    public static boolean isActivityAvailable(String packageName, String className, Context context) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** In China the route opens in the Baidu map app. */
    public static boolean isMapAppMissing(Context context) {
        return !AppPackageUtil.isPackageInstalled(context, "com.baidu.BaiduMap");
    }

    /** The most characters the field's LengthFilter lets in; unlimited without one. */
    public static int getMaxLength(EditText editText) {
        InputFilter[] filters = editText.getFilters();
        if (filters != null) {
            for (InputFilter filter : filters) {
                if (filter instanceof InputFilter.LengthFilter) {
                    return ((InputFilter.LengthFilter) filter).getMax();
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /** Tells that a protected file could not be found on the storage. */
    public static void showFileLostDialog(Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.file_lost_tip);
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    // ------------------------------------------------------------------ app flags

    /** The guide over the contacts screen shows the first time only. */
    public static boolean shouldShowContactNavigation(Context context) {
        if (PreferenceKeys.getBooleanDefaultFalse("contactNavigationShown", context)) {
            return false;
        }
        PreferenceKeys.putBoolean2("contactNavigationShown", true, context);
        return true;
    }

    /** Sharing to the chat app needs one of the main apps installed. */
    public static boolean isChatSafeShareEnabled(Context context) {
        return AppPackageUtil.isAnyMainAppInstalled(context);
    }


    /** The login command is on its way (true) until its answer arrives. */
    public static void setLoginFlag(boolean pending) {
        AppDataManager.peekInstance().loginPending = pending;
    }

    /** A fresh login is being sent, so no earlier re-login is still owed. */
    public static void clearLoginFlags() {
        AppDataManager.peekInstance().pendingRelogin = false;
    }

    /** The login answer arrived. */
    public static void resetLoginState() {
        AppDataManager.peekInstance().loginPending = false;
    }

    /**
     * The user signed in from a call screen with the password: the session counts as logged in
     * and keeps the password for the screens that re-save it.
     */
    public static void saveAutoLogin(boolean loggedIn, String password, Context context) {
        AppDataManager.isLoggedIn = loggedIn;
        AppDataManager.peekInstance().savedPassword = password;
    }

    /** The super password setup is done, so the "finish setting it up" reminders stop. */
    public static void finishPasswordSetup(Context context) {
        SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, context);
    }

    /** The next screen is the app's own, so the screen lock is not raised on the switch. */
    public static void setFlag(boolean suppress) {
        ScreenLockouter.suppressLock = suppress;
    }

    /** Registration of the vault app: records that this install runs as the vault. */
    public static void setVaultEnabled(boolean enabled) {
        Context context = AppDataManager.peekInstance().getContext();
        if (context != null) {
            PreferenceKeys.putBoolean2("vaultEnabled", enabled, context);
        }
    }

    /** Registration needs the app's folders in place. */
    public static void prepareRegistration() {
        initDirectories();
    }
}
