package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * 私密文档云备份服务 (backup content group 3)
 *
 * Documents live under docDir/<userId>/..., each as a ".manifest" and ".dat" pair; the "temp"
 * folder of every user holds decrypted working copies and is never backed up. Rows store the path
 * relative to appRootDir in name, the cloud object path in path, and the owner in metaJson.
 */
public class DocumentCloudManager {

    public static String TAG = "DocumentCloudManager";

    private static final int GROUP_DOCUMENT = 3;

    private static String toRelativePath(File file) {
        return file.getPath().replace(StoragePaths.rootDir, "");
    }

    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 全部数字型的目录（用户ID目录）
     */
    private static File[] listUserDirs() {
        File docFolder = new File(StoragePaths.docDir);
        if (!docFolder.exists()) {
            return null;
        }
        return docFolder.listFiles(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                try {
                    return Integer.parseInt(name) > 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
    }

    /**
     * Collects the manifest and data files below dir, skipping the user's "temp" folder.
     */
    private static void collectFiles(File dir, boolean isUserDir, ArrayList<File> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (isUserDir && f.getName().equals("temp")) {
                    continue;
                }
                collectFiles(f, false, result);
            } else if (f.getName().endsWith(".manifest") || f.getName().endsWith(".dat")) {
                result.add(f);
            }
        }
    }

    /**
     * manifest按内容计算hash，.dat文件按文件名计算hash
     */
    private static String computeFileHash(File file) {
        String hashValue = "";
        if (file.getName().endsWith(".dat")) {
            hashValue = new Md5Hasher().md5Hex(file.getName().getBytes());
        } else if (file.getName().endsWith(".manifest")) {
            hashValue = new Md5Hasher().fileMd5(file.getPath());
        }
        return hashValue;
    }

    private static String buildMetaJson(int userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authorId", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The document path relative to appRootDir, as syncDocuments stores it in name. The download
     * is placed under msgTempDir at this same relative path.
     */
    public static String getDocumentPath(BackupContent content) {
        String path = content.fileName;
        if (StringUtil.isEmpty(path)) {
            return "";
        }
        return path.replaceAll("\r|\n", "");
    }

    /**
     * 清理备份内容表中已不存在的文档记录
     */
    public void removeOrphanedEntries(Context context) {
        ArrayList<String> existing = new ArrayList<String>();
        File[] userDirs = listUserDirs();
        if (userDirs != null) {
            for (File userDir : userDirs) {
                ArrayList<File> files = new ArrayList<File>();
                collectFiles(userDir, true, files);
                for (File f : files) {
                    existing.add(toRelativePath(f));
                }
            }
        }

        ArrayList<BackupContent> all = BackupContentDao.getListByGroup(context, GROUP_DOCUMENT);
        if (all != null && !all.isEmpty()) {
            for (BackupContent entry : all) {
                if (!existing.contains(entry.fileName)) {
                    BackupContentDao.deleteByNameAndGroup(context, entry.fileName, GROUP_DOCUMENT);
                }
            }
        }
    }

    /**
     * 私密文档导入备份内容表，并复制到云备份临时目录
     */
    public void syncDocuments(Context context, int type, int userId, String dbPath) {
        File[] userDirs = listUserDirs();
        if (userDirs == null || userDirs.length == 0) {
            return;
        }
        for (File userDir : userDirs) {
            int userNo = Integer.parseInt(userDir.getName());
            ArrayList<File> files = new ArrayList<File>();
            collectFiles(userDir, true, files);
            for (File f : files) {
                String path = toRelativePath(f);
                String hash = computeFileHash(f);
                BackupContent old = BackupContentDao.getByGroupAndName(context, GROUP_DOCUMENT, path);
                if (old != null && hash.equals(old.blockKey)) {
                    continue;
                }

                // The copy under cloudTempDir is what verifyDocument checks and what gets uploaded.
                String tempPath = StoragePaths.cloudTempDir + path;
                PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(tempPath));
                if (!PrivateNumberUtils.copyFile(f.getPath(), tempPath)) {
                    Logger.warn(TAG, "copy document failed:" + path);
                    continue;
                }

                BackupContent item = old != null ? old : new BackupContent();
                item.fileName = path;
                item.mimeType = StorageConstants.documentDir + path.replace(StorageConstants.docDir, "");
                item.size = f.length();
                item.state = 0;
                item.tempPath = "";
                item.type = GROUP_DOCUMENT;
                item.groupType = userId;
                item.retryCount = 0;
                item.lastModified = System.currentTimeMillis();
                item.blockKey = hash;
                item.encryptKey = buildMetaJson(userNo);
                if (old != null) {
                    BackupContentDao.update(context, item, item.id);
                } else {
                    BackupContentDao.insert(context, item);
                }
            }
        }
    }

    /**
     * @param checkCache true: the copy in the cloud temp folder, false: the stored document
     * @return true when the document needs no download
     */
    public boolean verifyDocument(Context context, String userId, BackupContent content, boolean checkCache) {
        String path = getDocumentPath(content);
        if (StringUtil.isEmpty(path)) {
            return true;
        }
        if (checkCache) {
            return PrivateNumberUtils.fileExists(StoragePaths.cloudTempDir + path);
        }
        String storePath = StoragePaths.rootDir + path;
        if (!PrivateNumberUtils.fileExists(storePath)) {
            return false;
        }
        if (StringUtil.isEmpty(content.blockKey)) {
            return true;
        }
        return computeFileHash(new File(storePath)).equals(content.blockKey);
    }

    /**
     * 恢复下载的文档到私密目录
     */
    public void restoreFile(Context context, String cloudPath, String localPath, BackupContent record,
                            boolean isRecover) {
        String path = getDocumentPath(record);
        String target = StoragePaths.rootDir + path;
        if (StringUtil.isEmpty(path) || !isInsideDir(StoragePaths.docDir, target)) {
            Logger.warn(TAG, "document path outside doc directory:" + path);
            return;
        }
        // BcbDownloadThread stores the download at cloudTempDir + the relative path it puts in
        // localPath; without one (the list is reloaded before the restore), the same path is used.
        String source;
        if (StringUtil.isEmpty(record.localPath)) {
            source = StoragePaths.cloudTempDir + path;
        } else {
            source = StoragePaths.cloudTempDir + record.localPath;
        }
        if (!PrivateNumberUtils.fileExists(source)) {
            Logger.warn(TAG, "document not downloaded:" + source);
            return;
        }
        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(target));
        PrivateNumberUtils.copyFile(source, target);
        new File(source).delete();
    }
}
