/*
 * Keeps a backup content table in step with recording files kept in numeric per-user directories
 * under two record roots, selected by group id 4 (recordDir) and 5 (recordMsgsDir). Through
 * syncUserFiles, importFiles decrypts each manifest to read its plist fields. It then stages the
 * manifest (encrypted) and its .dat file in the cloud temp directory, and inserts or updates one
 * table row for each. Through syncAll, cleanupOrphans deletes rows whose name no longer matches a
 * file on disk. checkFileState, restoreFile and buildLocalPath work the other way: they map table
 * rows back to local paths and write staged files into storage.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * 录音云备份服务
 */
public class CloudRecordManager {

    public static String TAG = "AudioCloudManager";

    /**
     * 全部数字型的目录（用户ID目录）
     */
    public FilenameFilter numericDirFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean accepted = false;
                try {
                    // A name is accepted only when it parses as an int greater than zero, so "12"
                    // passes while "0", "-3", "temp" or "12a" are rejected. A parse failure is
                    // printed and leaves accepted false.
                    int id = Integer.parseInt(name);
                    if (id > 0) {
                        accepted = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return accepted;
            }
        };
    }

    /**
     * 录音配置文件
     */
    public static FilenameFilter manifestFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean accepted = false;
                try {
                    // The match is case-sensitive, so a name such as "a.MANIFEST" is rejected.
                    if (name.endsWith(".manifest")) {
                        accepted = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return accepted;
            }
        };
    }

    /**
     * 音频配置文件和音频数据文件
     */
    public static FilenameFilter manifestOrDataFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean accepted = true;
                try {
                    // The initial true is always overwritten here, so only names ending in
                    // ".manifest" or ".dat" pass.
                    if (name.endsWith(".manifest") || name.endsWith(".dat")) {
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                } catch (Exception e) {
                    accepted = false;
                    e.printStackTrace();
                }
                return accepted;
            }
        };
    }

    /**
     * 获取基于私密目录的相对路径
     */
    private String toRelativePath(File file) {
        // String.replace removes every occurrence of rootDir, and a path that does not contain
        // rootDir comes back unchanged. Table names and the cloud temp layout both use this
        // relative form.
        return file.getPath().replace(StoragePaths.rootDir, "");
    }

    /**
     * 计算文件hash，如果是manifest文件则使用Md5hasher的方式获取hash
     * 如果.dat文件，则使用文件名转md5作为hash(获取.dat文件hasher方式不一样)
     */
    private String computeFileHash(File file) {
        // Any file ending in neither suffix gets an empty hash. A .dat hash is computed from its
        // file name bytes only, so editing a .dat's content does not change its hash. A .manifest
        // hash is computed from its content.
        String hashValue = "";
        String path = toRelativePath(file);
        if (path.endsWith(".dat")) {
            String name = file.getName();
            hashValue = new Md5Hasher().md5Hex(name.getBytes());
        } else if (path.endsWith(".manifest")) {
            hashValue = new Md5Hasher().fileMd5(file.getPath());
        }
        return hashValue;
    }

    /**
     * 录音配置文件路径
     */
    private String buildManifestPath(int groupId, int userId, String name) {
        // Any groupId other than 4 or 5 yields an empty path. For example, groupId 5, userId 12
        // and name "abc" give audioMessageDir + "12/abc.manifest".
        String path = "";
        if (groupId == 4) {
            path = StorageConstants.audioBoxDir + userId + "/" + name + ".manifest";
        } else if (groupId == 5) {
            path = StorageConstants.audioMessageDir + userId + "/" + name + ".manifest";
        }
        return path;
    }

    /**
     * 录音数据文件路径
     */
    private String buildDataPath(int groupId, int userId, String name) {
        // Unlike buildManifestPath, no suffix is appended, so the result ends with the bare name.
        String path = "";
        if (groupId == 4) {
            path = StorageConstants.audioBoxDir + userId + "/" + name;
        } else if (groupId == 5) {
            path = StorageConstants.audioMessageDir + userId + "/" + name;
        }
        return path;
    }

    /**
     * 录音相对路径转绝对路径
     */
    private String toStoragePath(String path) {
        // Reverses toRelativePath by prefixing rootDir to a relative name such as a table row's
        // name.
        return StoragePaths.rootDir + path;
    }


    /**
     * 构建本地文件路径
     */
    public static String buildLocalPath(BackupContent content) {
        // The file name is the text after the last "/". When there is no slash, lastIndexOf
        // returns -1 and the whole path is used.
        String fileName = content.path.substring(content.path.lastIndexOf("/") + 1);
        String localPath = "";
        // metadata Json内容
        String meta = content.metaJson;
        // userId stays 0 when metaJson is missing, is not JSON or lacks an int authorId, so the
        // path then falls under directory "0".
        int userId = 0;
        try {
            JSONObject meta1 = new JSONObject(meta);
            userId = meta1.getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a ".manifest" suffix is removed before decoding. A stem that does not decode to a
        // valid timestamp is used instead as "version_head_1" followed by its encodeBase64 form.
        String old = fileName.replace(".manifest", "");
        String now = BackupUtils.deobfuscateBase64(old);
        if (!BackupUtils.isValidTimestamp(now)) {
            now = "version_head_1" + BackupUtils.encodeBase64(old);
        }
        // The type picks the root (4 gives recordDir, 5 gives recordMsgsDir), and whether fileName
        // contains ".manifest" picks the suffix. Any other type leaves localPath empty.
        if (content.type == 4) {
            if (fileName.contains(".manifest")) {
                localPath = StoragePaths.recordDir + userId + File.separator + now+".manifest";
            } else {
                localPath = StoragePaths.recordDir + userId + File.separator + now+".dat";
            }
        } else if (content.type == 5) {
            if (fileName.contains(".manifest")) {
                localPath = StoragePaths.recordMsgsDir + userId + File.separator + now+".manifest";
            } else {
                localPath = StoragePaths.recordMsgsDir + userId + File.separator + now+".dat";
            }
        }
        // Every carriage return and line feed is removed from the assembled path, the same cleanup
        // isUpToDate applies before its existence check.
        return localPath.replaceAll("\r|\n", "");
    }

    /**
     * 同步录音消息数据表信息与内部存储中录音文件
     *
     * @return 返回是否发生过修改
     */
    public boolean syncAll(Context cx) {
        boolean dirty = false;
        // Group 4 is cleaned before group 5, and each call rescans its own root directory
        // independently.
        cleanupOrphans(cx, 4);
        cleanupOrphans(cx, 5);
        return dirty;
    }

    /**
     * 数据库记录与录音文件hash是否一致
     *
     * @return true hash一致，或其它情况，false:文件不存在，或hash不一致
     */
    private boolean isUpToDate(BackupContent content) {
        //获取userId
        boolean result = false;
        String json = content.metaJson;
        if (StringUtil.isEmpty(json)) {
            // 无元数据时视为一致
            result = true;
        } else {
            // A JSON error, a missing authorId or an exception from a helper lands in the catch
            // below, which reports false.
            try {
                JSONObject meta = new JSONObject(json);
                int userId = meta.getInt("authorId");
                String path = PrivateNumberUtils.getFileName(content.path);
                // Rebuilds the local path the same way buildLocalPath does: the stem is decoded or
                // given the "version_head_1" encoded form, then prefixed with authorId and the
                // root chosen by type.
                if (path.contains(".manifest")) {
                    String old = path.replace(".manifest", "");
                    String now = BackupUtils.deobfuscateBase64(old);
                    if (BackupUtils.isValidTimestamp(now)) {
                        path = userId + File.separator + now + ".manifest";
                    } else {
                        now = "version_head_1"+BackupUtils.encodeBase64(old);
                        path = userId + File.separator + now + ".manifest";
                    }
                    if (content.type == 4) {
                        path = StoragePaths.recordDir + path;
                    } else if (content.type == 5) {
                        path = StoragePaths.recordMsgsDir + path;
                    }
                    path = path.replaceAll("\r|\n", "");
                    // A manifest must both exist and have a content MD5 that ends with the stored
                    // hash. Because of endsWith, an empty stored hash matches any existing file.
                    result = PrivateNumberUtils.fileExists(path);
                    if (result) {
                        String currHash = computeFileHash(new File(path));
                        result = currHash.endsWith(content.hash);
                    }
                } else {
                    // A data file is checked for existence only; no hash is compared.
                    String old = path.replace(".dat", "");
                    String now = BackupUtils.deobfuscateBase64(old);
                    if (BackupUtils.isValidTimestamp(now)) {
                        path = userId + File.separator + now + ".dat";
                    } else {
                        now = "version_head_1"+BackupUtils.encodeBase64(old);
                        path = userId + File.separator + now + ".dat";
                    }
                    if (content.type == 4) {
                        path = StoragePaths.recordDir + path;
                    } else if (content.type == 5) {
                        path = StoragePaths.recordMsgsDir + path;
                    }
                    result = PrivateNumberUtils.fileExists(path.replaceAll("\r|\n", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * 临时目录中的当前状态
     *
     * @return true 文件存在，或其他情况 flase 文件不存在或为空文件
     */
    private boolean existsLocally(BackupContent content) {
        boolean result = false;
        String json = content.metaJson;
        if (StringUtil.isEmpty(json)) {
            // 无元数据时视为存在
            result = true;
        } else {
            try {
                JSONObject meta = new JSONObject(json);
                int userId = meta.getInt("authorId");
                // Unlike isUpToDate, the stored file name is used as it is, without decoding.
                // rootDir is stripped and cloudTempDir is prefixed, which mirrors where
                // importFiles stages its copies. A type other than 4 or 5 leaves only
                // authorId/name before that prefix.
                String path = PrivateNumberUtils.getFileName(content.path);
                path = userId + File.separator + path;
                if (content.type == 4) {
                    path = StoragePaths.recordDir + path;
                } else if (content.type == 5) {
                    path = StoragePaths.recordMsgsDir + path;
                }
                path = path.replace(StoragePaths.rootDir, "");
                path = StoragePaths.cloudTempDir + path;
                result = PrivateNumberUtils.fileExists(path);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * 数据库记录与录音文件hash是否一致
     * 临时目录中的当前状态
     *
     * @param localOrRemote true:本地-临时目录状态 false:远程 hash
     * @return true 文件存在，或其他情况 flase 文件不存在或为空文件
     */
    public boolean checkFileState(Context cx, String groupName, BackupContent content, boolean localOrRemote) {
        // true selects the cloud-temp existence check; false selects the comparison against the
        // file in private storage.
        if (localOrRemote) {
            return existsLocally(content);
        } else {
            return isUpToDate(content);
        }
    }

    /**
     * 同步私密目录下的录音文件到备份内容表中
     */
    public void syncUserFiles(Context cx, int groupId, int userId, String groupName) {
        // Group 4 is imported before group 5. The userId passed here is stored as each row's
        // owner, while authorId in the metadata comes from the directory number.
        importFiles(cx, 4, userId);
        importFiles(cx, 5, userId);
    }

    /**
     * 保存或更新记录到私密目录
     */
    public void restoreFile(Context cx, String userId, String groupName, BackupContent record, boolean isRecover) {
        // record.name is a rootDir-relative path, so item is its absolute place in storage, and
        // its parent directory is created before anything is written.
        String item = toStoragePath(record.name);
        String parentPath = PrivateNumberUtils.getParentPath(item);
        PrivateNumberUtils.ensureDirectory(parentPath);
        // copy temp file to store
        if (StringUtil.isEmpty(record.localPath)) {
            // With no localPath, the source defaults to the same relative name under cloudTempDir,
            // which is where importFiles stages its copies.
            record.localPath = StoragePaths.cloudTempDir + record.name;
        }

        // A manifest is encrypted from the staged copy into storage, keyed by the authorId from
        // metaJson. -1 aborts without writing, 0 falls back to a plain copy, and any other value
        // keeps the encrypted output. A manifest with empty metaJson is not written at all, and
        // JSON errors are only printed.
        if (record.path.contains(".manifest")) {
            String metaJson = record.metaJson;
            if (!StringUtil.isEmpty(metaJson)) {
                LocalCryptoManager localCryptoManager = new LocalCryptoManager();
                try {
                    JSONObject meta = new JSONObject(metaJson);
                    int zipLevel = localCryptoManager.encryptFile(record.localPath, item, ("" + meta.getInt("authorId")));
                    if (zipLevel == -1) {
                        return;
                    } else if (zipLevel == 0) {
                        PrivateNumberUtils.copyFile(record.localPath, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Data files are copied byte for byte, without encryption.
            PrivateNumberUtils.copyFile(record.localPath, item);
        }
    }

    /**
     * 清理备份内容表中无效的录音文件记录
     */
    private void cleanupOrphans(Context cx, int groupId) {
        File folder = null;
        // Only groups 4 and 5 have a folder. For any other id the list stays empty, so every table
        // row of that group is deleted below.
        if (groupId == 4) {
            folder = new File(StoragePaths.recordDir);
        } else if (groupId == 5) {
            folder = new File(StoragePaths.recordMsgsDir);
        }
        // 准备取私密目录全部文件信息作为一个文件列表
        ArrayList<String> existings = new ArrayList<>();
        if (folder != null && folder.exists()) {
            // 取私密目录中数字的目录作列表
            File[] dirs = folder.listFiles(numericDirFilter());
            if (dirs != null && dirs.length > 0) {
                // for each user folder
                for (File dir : dirs) {
                    // The rootDir-relative path of every .manifest and .dat file in each user
                    // directory is collected, with or without the "version_head_1" prefix.
                    File[] fs = dir.listFiles(manifestOrDataFilter());
                    String existing = null;
                    if (fs != null && fs.length > 0) {
                        for (File f : fs) {
                            String fname = f.getName();
                            if (fname.contains(".manifest")) {
                                existing = toRelativePath(f);
                                String old = fname.replace(".manifest", "");
                                if (old.startsWith("version_head_1")) {
                                    existings.add(existing);
                                } else {
                                    existings.add(existing);
                                }
                            } else if (fname.contains(".dat")) {
                                existing = toRelativePath(f);
                                String old = fname.replace(".dat", "");
                                if (old.startsWith("version_head_1")) {
                                    existings.add(existing);
                                } else {
                                    existings.add(existing);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 取当前录音消息数据表中信息
        ArrayList<BackupContent> all = BackupContentDao.getListByGroup(cx, groupId);
        // 数据列表中有信息，但私密目录中无此文件
        if (all != null && !all.isEmpty()) {
            String dbname = null;
            for (BackupContent entry : all) {
                dbname = entry.name;
                // Rows are matched by exact string equality between their name and the collected
                // relative paths. List.contains scans the whole list, so the cost grows with rows
                // times files.
                if (!existings.contains(dbname)) {
                    BackupContentDao.deleteByNameAndGroup(cx, dbname, groupId);
                }
            }
        }
    }

    /**
     * 录音文件信息导入备份内容表中
     */
    private void importFiles(Context cx, int groupId, int userId) {
        // 取所以录音文件信息
        File audioFolder = null;
        if (groupId == 4) {
            audioFolder = new File(StoragePaths.recordDir);
        } else if (groupId == 5) {
            audioFolder = new File(StoragePaths.recordMsgsDir);
        }
        if (audioFolder != null && audioFolder.exists()) {
            File[] dirs = audioFolder.listFiles(numericDirFilter());
            LocalCryptoManager localCryptoManager = new LocalCryptoManager();
            if (dirs != null && dirs.length > 0) {
                //为每个关联的用户扫描录音目录
                for (File dir : dirs) {
                    // Directory names have already passed numericDirFilter, so parseInt cannot
                    // throw here. userNo is the positive id used for decryption and for the stored
                    // path.
                    int userNo = Integer.parseInt(dir.getName());
                    File[] fs = dir.listFiles(manifestFilter());
                    if (fs != null && fs.length > 0) {
                        for (File f : fs) {
                            String config = f.getPath();
                            // replace changes every ".manifest" in the full path, directories
                            // included, to form the sibling .dat path.
                            String data = config.replace(".manifest", ".dat");
                            String path = toRelativePath(f);
                            String old = f.getName().replace(".manifest", "");
                            String localName;
                            if (old.startsWith("version_head_1")) {
                                BackupUtils.decodeBase64(old.replace("version_head_1", ""));
                                continue;
                            } else {
                                localName = BackupUtils.obfuscateBase64(old);
                            }
                            File dataFile = new File(data);
                            String dataPath = toRelativePath(dataFile);
                            // get audio info for comparing with database
                            RecordData aBox = null;
                            // Group 4 manifests are read with readRecordHeader and group 5 with
                            // readPlistRecord. A failed decryption or text without the plist
                            // marker gives null, and then neither row is written.
                            if (groupId == 4) {
                                aBox = readRecordHeader(f, userNo);
                            } else if (groupId == 5) {
                                aBox = readPlistRecord(f, userNo);
                            }
                            if (aBox != null) {
                                //获取备份内容表中对应配置文件信息
                                BackupContent oldTypeDetail = BackupContentDao.getByGroupAndName(cx, groupId, path);
                                // The manifest's content MD5 becomes the row hash. When the
                                // existing row has the same hash, continue skips this manifest's
                                // data row as well.
                                String type = computeFileHash(f);//配置文件hash作为文件hash
                                String metaJson1 = buildAuthorJson(groupId, aBox);//生成MetaData
                                if (oldTypeDetail != null) {
                                    //数据库信息hash与原有hash一致时，跳过该文件
                                    if (oldTypeDetail.hash.equals(type)) {
                                        continue;
                                    }
                                    // The manifest is encrypted for aBox.userId into cloudTempDir
                                    // under the same relative path. -1 skips both this manifest
                                    // and its data file; 0 falls back to a raw copy.
                                    String newPath = StoragePaths.cloudTempDir + path;
                                    PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(newPath));
                                    int zipLevel = localCryptoManager.encryptFileForId(config, newPath, aBox.userId);
                                    if (zipLevel == -1) {
                                        continue;
                                    } else if (zipLevel == 0) {
                                        PrivateNumberUtils.copyFile(config, newPath);
                                    }
                                    // Every field is overwritten and state is reset to 0 before
                                    // the update by row id.
                                    oldTypeDetail.userId = userId;
                                    oldTypeDetail.name = path;//manifest相对路径
                                    oldTypeDetail.path = buildManifestPath(groupId, userNo, localName);//manifest绝对路径
                                    oldTypeDetail.type = groupId;
                                    oldTypeDetail.size = f.length();
                                    oldTypeDetail.lastModified = System.currentTimeMillis();
                                    oldTypeDetail.hash = type;//hashmd5Hex
                                    oldTypeDetail.metaJson = metaJson1;
                                    oldTypeDetail.state = 0;
                                    BackupContentDao.update(cx, oldTypeDetail, oldTypeDetail.id);
                                } else {
                                    //文件首次写入私密临时目录
                                    String newPath = StoragePaths.cloudTempDir + path;
                                    PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(newPath));
                                    int zipLevel = localCryptoManager.encryptFileForId(config, newPath, aBox.userId);
                                    if (zipLevel == -1) {
                                        continue;
                                    } else if (zipLevel == 0) {
                                        PrivateNumberUtils.copyFile(config, newPath);
                                    }
                                    // 构造一条备份内容表记录对象
                                    BackupContent item = new BackupContent();
                                    item.name = path;
                                    item.path = buildManifestPath(groupId, userNo, localName);//manifest绝对路径
                                    item.size = f.length();
                                    item.state = 0;
                                    item.tempPath = "";
                                    item.type = groupId;
                                    item.userId = userId;
                                    item.retryCount = 0;
                                    item.lastModified = System.currentTimeMillis();
                                    item.hash = type;
                                    item.metaJson = metaJson1;
                                    // insert record to db
                                    BackupContentDao.insert(cx, item);
                                }
                                //获取备份内容表中对应数据文件信息
                                BackupContent oldTypeDetail2 = BackupContentDao.getByGroupAndName(cx, groupId, dataPath);
                                String type2 = computeFileHash(f);
                                // The data row carries the full metadata from buildMetaJson,
                                // including aes and duration, while the manifest row carries only
                                // authorId.
                                String metaJson2 = buildMetaJson(groupId, aBox);//生成MetaData
                                if (oldTypeDetail2 != null) {
                                    String newPath = StoragePaths.cloudTempDir + dataPath;
                                    PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(newPath));
                                    PrivateNumberUtils.copyFile(data, newPath);
                                    oldTypeDetail2.userId = userId;
                                    oldTypeDetail2.name = dataPath;
                                    oldTypeDetail2.path = buildDataPath(groupId, userNo, localName);
                                    oldTypeDetail2.type = groupId;
                                    oldTypeDetail2.size = dataFile.length();
                                    oldTypeDetail2.lastModified = System.currentTimeMillis();
                                    oldTypeDetail2.hash = type2;
                                    oldTypeDetail2.metaJson = metaJson2;
                                    oldTypeDetail2.state = 0;
                                    BackupContentDao.update(cx, oldTypeDetail2, oldTypeDetail2.id);
                                } else {
                                    String newPath = StoragePaths.cloudTempDir + dataPath;
                                    PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(newPath));
                                    PrivateNumberUtils.copyFile(data, newPath);
                                    BackupContent item2 = new BackupContent();
                                    item2.name = dataPath;
                                    item2.path = buildDataPath(groupId, userNo, localName);
                                    item2.size = dataFile.length();
                                    item2.state = 0;
                                    item2.tempPath = "";
                                    item2.type = groupId;
                                    item2.userId = userId;
                                    item2.retryCount = 0;
                                    item2.lastModified = System.currentTimeMillis();
                                    item2.hash = type2;
                                    item2.metaJson = metaJson2;
                                    BackupContentDao.insert(cx, item2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构造MetaJson字符串
     */
    public static String buildMetaJson(int type, RecordData aBox) {
        // Writes name, aes, createtime, authorId, msgid and duration. type is levelZero for 4,
        // levelOne for 5, and omitted otherwise. A put failure is logged and the partly filled
        // object is still returned.
        JSONObject object = new JSONObject();
        try {
            object.put("name", aBox.name);
            object.put("aes", aBox.aesKey);
            object.put("createtime", aBox.createTime);
            object.put("authorId", aBox.userId);
            object.put("msgid", aBox.msgId);
            object.put("duration", aBox.duration);
            if (type == 4) {
                object.put("type", StorageConstants.levelZero);
            } else if (type == 5) {
                object.put("type", StorageConstants.levelOne);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getPicMetaJsonAction", e.getMessage());
        }
        return object.toString();
    }

    /**
     * MetaData for sync service
     */
    public String buildAuthorJson(int type, RecordData aBox) {
        JSONObject object = new JSONObject();
        try {
            // Only authorId is written, matching what isUpToDate, existsLocally and restoreFile
            // read back.
            object.put("authorId", aBox.userId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getPicMetaJsonAction", e.getMessage());
        }
        return object.toString();
    }

    /**
     * 解密获取，Plist格判语音文件信息
     */
    private RecordData readPlistRecord(File manifestFile, int userId) {
        RecordData vaultMessageBox = null;
        // Decrypts the manifest into recordMsgsDir/userId/temp and reads it as text. A RecordData
        // is built only if the text contains "plist version". After a successful decryption the
        // decrypted copy is deleted whether or not it parsed.
        String localPath = StoragePaths.recordMsgsDir + String.valueOf(userId) + "/temp";
        PrivateNumberUtils.ensureDirectory(localPath);
        String newPath = localPath + "/" + manifestFile.getName();
        LocalCrypto localCrypto = new LocalCrypto();
        String absolutePath = manifestFile.getAbsolutePath();
        if (localCrypto.decryptFile(manifestFile.getAbsolutePath(), newPath, userId)) {
            String content = PrivateDocUtils.readFileText(newPath);
            if (content.contains("plist version")) {
                // Drops the last 9 characters, the length of ".manifest", so "abc.manifest" gives
                // prefix "abc". filePath and tempPath replace that suffix with ".dat".
                String prefix = manifestFile.getName().substring(0, manifestFile.getName().length() - 9);
                vaultMessageBox = new RecordData();
                vaultMessageBox.name = PrivateDocUtils.extractStringValue(content, "<key>name</key>");
                vaultMessageBox.createTime = PrivateDocUtils.extractDateValue(content, "<key>createtime</key>");
                vaultMessageBox.aesKey = PrivateDocUtils.extractStringValue(content, "<key>aes</key>");
                vaultMessageBox.duration = PrivateDocUtils.extractStringValue(content, "<key>duration</key>");
                vaultMessageBox.userId = userId;
                vaultMessageBox.filePath = absolutePath.substring(0, absolutePath.length() - 9) + ".dat";
                vaultMessageBox.tempPath = localPath + "/" + prefix + ".dat";
                // msgId and fileTimeDuration stay 0 unless they hold numbers (an absent key gives
                // ""), as RecordFileStore reads them.
                try {
                    vaultMessageBox.msgId = Long.parseLong(PrivateDocUtils.extractStringValue(content, "<key>msgId</key>"));
                } catch (NumberFormatException e) {
                }
                vaultMessageBox.fileShowName = PrivateDocUtils.extractStringValue(content, "<key>fileShowName</key>");
                try {
                    vaultMessageBox.fileTimeDuration = Long.parseLong(PrivateDocUtils.extractStringValue(content, "<key>fileTimeDuration</key>"));
                } catch (NumberFormatException e) {
                }
            }
            FileUtil.deleteFile(new File(newPath));
        }
        return vaultMessageBox;
    }

    /**
     * 解密录音配置文件，读取录音信息
     */
    private RecordData readRecordHeader(File manifestFile, int userId) {
        RecordData vaultMessageBox = null;
        // Uses the same decryption and parsing as readPlistRecord, also staging in
        // recordMsgsDir/userId/temp. It reads no msgId, fileShowName or fileTimeDuration, and
        // tempPath points under recordDir instead.
        String localPath = StoragePaths.recordMsgsDir + String.valueOf(userId) + "/temp";
        PrivateNumberUtils.ensureDirectory(localPath);
        String newPath = localPath + "/" + manifestFile.getName();
        LocalCrypto localCrypto = new LocalCrypto();
        String absolutePath = manifestFile.getAbsolutePath();
        if (localCrypto.decryptFile(manifestFile.getAbsolutePath(), newPath, userId)) {
            String content = PrivateDocUtils.readFileText(newPath);
            if (content.contains("plist version")) {
                String prefix = manifestFile.getName().substring(0, manifestFile.getName().length() - 9);
                vaultMessageBox = new RecordData();
                vaultMessageBox.name = PrivateDocUtils.extractStringValue(content, "<key>name</key>");
                vaultMessageBox.createTime = PrivateDocUtils.extractDateValue(content, "<key>createtime</key>");
                vaultMessageBox.aesKey = PrivateDocUtils.extractStringValue(content, "<key>aes</key>");
                vaultMessageBox.duration = PrivateDocUtils.extractStringValue(content, "<key>duration</key>");
                vaultMessageBox.userId = userId;
                vaultMessageBox.filePath = absolutePath.substring(0, absolutePath.length() - 9) + ".dat";
                vaultMessageBox.tempPath = StoragePaths.recordDir + String.valueOf(userId) + File.separator + "temp" + File.separator + prefix + ".dat";//Data文件保存位置
            }
            FileUtil.deleteFile(new File(newPath));
        }
        return vaultMessageBox;
    }
}
