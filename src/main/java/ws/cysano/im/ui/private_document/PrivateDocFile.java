/*
 * Handles one private document stored as a pair of files: the encrypted data at srcPath and an
 * encrypted property-list manifest at the same path with its last four characters replaced by
 * ".manifest". saveLocal writes the manifest as plain XML to the current user's temp folder,
 * encrypts it to manifestPath with LocalCrypto, deletes the plain copy, then encrypts the source
 * file into srcPath with a key from CryptoKeyManager whose Base64 form is stored in the manifest's
 * aes entry. writeManifest rewrites the manifest from an existing PrivateDocData in the same
 * temp-then-encrypt order. moveTo and deleteFiles act on both files of the pair.
 */
package ws.cysano.im.ui.private_document;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringConvertUtil;

public class PrivateDocFile {
    private String logTag = "PrivateDocFileOpt";

    /**
     * 文件路径
     */
    protected String srcPath;
    /**
     * manifest xml路径
     */
    protected String manifestPath;
    private Context context;

    /**
     * 传入的是加密文件的路径
     */
    public PrivateDocFile(Context context, String path) {
        super();
        this.context = context;
        // Example: "/d/abc.dat" pairs with "/d/abc.manifest". The path must be at least four
        // characters long, or substring throws StringIndexOutOfBoundsException.
        this.srcPath = path;
        // 去掉路径最后4个字符，换成.manifest
        this.manifestPath = path.substring(0, path.length() - 4) + ".manifest";
    }

    /**
     * Size and date come from the source file on disk. The type is the text after the last dot of
     * name, or empty when name has no dot. createtime is the formatted modification time with
     * every space removed. The keys are written in the same order as buildManifestXml writes them.
     */
    protected String buildFileEntries(File srcFile, String aesString, String name) {
        String size = String.valueOf(srcFile.length());
        String type = PrivateDocUtils.getFileExtension(name) == null ? ""
                : PrivateDocUtils.getFileExtension(name);
        Date date = new Date(srcFile.lastModified());
        String createTime = DateUtil.formatDateTime(date).replace(" ", "") + "";
        long nameOrder = computeNameOrder(name);
        return buildStringEntry("name", name) + buildIntegerEntry("nameorder", String.valueOf(nameOrder))
                + buildStringEntry("type", type) + buildIntegerEntry("size", size)
                + buildStringEntry("aes", aesString) + buildDateEntry("createtime", createTime);
    }

    /**
     * 计算排序值
     * 取转换后文件名的前8个字符，
     * 字符从左向右依次放入高字节到低字节
     */
    private long computeNameOrder(String name) {
        // Packs up to the first eight chars of the converted name into a long, the first char in
        // the highest byte: "ab" gives ('a' << 56) + ('b' << 48), that is 0x6162000000000000. Both
        // branches run the same loop, bounded by the smaller of the length and 8. A char above 255
        // spills into the next higher byte, because the slots are only 8 bits apart.
        long result = 0;
        if (name != null && name.length() != 0) {
            String fileName = StringConvertUtil.getAlternateText(name);
            char chars[] = fileName.toCharArray();
            if (fileName.length() > 8) {
                for (int i = 0; i < 8; i++) {
                    long tmp = (long) chars[i] << ((7 - i) * 8);
                    result += tmp;
                }
            } else {
                int len = fileName.length();
                for (int i = 0; i < len; i++) {
                    long tmp = (long) chars[i] << ((7 - i) * 8);
                    result += tmp;
                }
            }
        }
        return result;
    }

    /**
     * Writes one property-list key and its string value; the key and the value go between the tags
     * exactly as given.
     */
    private String buildStringEntry(String key, String value) {
        String keyPart = "<key>" + key + "</key>\n";
        String valuePart = "<string>" + value + "</string>\n";
        return keyPart + valuePart;
    }

    private String buildDateEntry(String key, String value) {
        String keyPart = "<key>" + key + "</key>\n";
        String valuePart = "<date>" + value + "</date>\n";
        return keyPart + valuePart;
    }

    private String buildIntegerEntry(String key, String value) {
        String keyPart = "<key>" + key + "</key>\n";
        String valuePart = "<integer>" + value + "</integer>\n";
        return keyPart + valuePart;
    }

    /**
     * The temp file is docDir + userId + "/temp/" + the manifest's file name. That folder must
     * already exist, or FileOutputStream throws FileNotFoundException, which this method passes on
     * as an IOException.
     */
    public void writeManifest(PrivateDocData docData) throws IOException {
        // 构造manifest文件，并写入到temp目录下
        StringBuilder path = new StringBuilder();
        path.append(StoragePaths.docDir);
        path.append(AppDataManager.getInstance().getCurrentUserId()).append(File.separator);
        path.append("temp").append(File.separator);
        path.append(PrivateDocUtils.getFileName(manifestPath));
        String tempPath = path.toString();

        File dest = new File(tempPath);
        FileOutputStream manifestOutStream = new FileOutputStream(dest);

        StringBuilder manifest = new StringBuilder();
        manifest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        manifest.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" ");
        manifest.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        manifest.append("<plist version=\"1.0\">\n");
        manifest.append("<dict>\n");
        manifest.append(buildManifestXml(docData));
        manifest.append("</dict>\n");
        manifest.append("</plist>");

        String string = manifest.toString();
        // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
        // encoding in the XML declaration.
        byte[] bytes = string.getBytes();
        manifestOutStream.write(bytes);
        manifestOutStream.flush();
        manifestOutStream.close();

        LocalCrypto crypto = new LocalCrypto();
        int currentUserId = AppDataManager.getInstance().getCurrentUserId();
        // Unlike saveLocal, this encrypts for the current user rather than for a user ID passed
        // in.
        crypto.encryptFile(tempPath, manifestPath, currentUserId);
        // 删除临时文件
        FileUtil.deleteFile(dest);
    }

    /**
     * Every field comes from data, and nameorder is recomputed from its name. createTime must not
     * be null; its spaces are removed, so "A B" is stored as "AB".
     */
    protected String buildManifestXml(PrivateDocData data) {
        long nameOrder = computeNameOrder(data.name);
        String createTime = data.createTime.replace(" ", "") + "";

        String size = String.valueOf(data.size);
        return buildStringEntry("name", data.name) + buildIntegerEntry("nameorder", String.valueOf(nameOrder))
                + buildStringEntry("type", data.type) + buildIntegerEntry("size", size)
                + buildStringEntry("aes", data.aes) + buildDateEntry("createtime", createTime);
    }

    /**
     * 保存到本地加密目录文件item
     *
     * @param src  文件路径
     * @param name 文件名
     */
    public void saveLocal(String src, String name, int userId) throws IOException {
        // If the source is missing, the method logs and returns before any manifest or data file
        // is created.
        File fSrc = new File(src);
        if (!fSrc.exists()) {
            Logger.error(logTag, "saveLocal not find src file :" + src);
            return;
        }
        LocalCrypto crypto = new LocalCrypto();
        CryptoKeyManager keyManager = new CryptoKeyManager();

        // The raw key encrypts the document, and its single-line Base64 form (NO_WRAP) goes into
        // the manifest, where openDocument decodes it back into the same bytes.
        byte[] keyBytes = keyManager.getAesKeyBytes();
        String aesKeyString = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        // 构造manifest文件，并写入到temp目录下
        StringBuilder path = new StringBuilder();
        path.append(StoragePaths.docDir);
        path.append(AppDataManager.getInstance().getCurrentUserId()).append(File.separator);
        path.append("temp").append(File.separator);
        path.append(PrivateDocUtils.getFileName(manifestPath));

        String tempPath = path.toString();
        File dest = new File(tempPath);
        FileOutputStream manifestOutStream = new FileOutputStream(dest);

        StringBuilder manifest = new StringBuilder();
        manifest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        manifest.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" ");
        manifest.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        manifest.append("<plist version=\"1.0\">\n");
        manifest.append("<dict>\n");
        manifest.append(buildFileEntries(new File(src), aesKeyString, name));
        manifest.append("</dict>\n");
        manifest.append("</plist>");

        String string = manifest.toString();
        byte[] bytes = string.getBytes();
        manifestOutStream.write(bytes);
        manifestOutStream.flush();
        manifestOutStream.close();

        // The manifest is encrypted for the userId argument, while the temp path above is built
        // from the current user ID.
        boolean manifestEncrypto = crypto.encryptFile(tempPath, manifestPath, userId);
        // 删除临时文件
        FileUtil.deleteFile(dest);

        PrivateDocCrypto docCrypto = new PrivateDocCrypto(keyBytes);
        // A negative return from encryptFile is treated as failure by the check below.
        int docSize = docCrypto.encryptFile(src, srcPath);

        // If either step failed, the encrypted manifest is deleted, so no manifest is left
        // describing a document that was not saved.
        if (docSize < 0 || !manifestEncrypto) {
            Logger.error(logTag, "saveLocal file failed :" + srcPath);
            FileUtil.deleteFile(new File(manifestPath));
            return;
        }
        Logger.debug(logTag, "saveLocal file success :" + srcPath);
        // The analytics event is sent only when both encryptions succeeded.
        AppEventTracker.trackAppsFlyerEvent("document");
    }

    /**
     * Both files move into dstPath and keep their names, data file first. If that move throws, the
     * manifest is not moved, and the error is only logged.
     */
    public void moveTo(String dstPath) {
        String filePath = dstPath + "/" + PrivateDocUtils.getFileName(srcPath);
        String manifestTo = dstPath + "/" + PrivateDocUtils.getFileName(manifestPath);
        try {
            FileUtil.moveFile(new File(srcPath),
                    new File(filePath));
            FileUtil.moveFile(new File(manifestPath),
                    new File(manifestTo));
        } catch (IOException e) {
            Logger.error(logTag, "move file failed, dest:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 删除文件
     */
    public void deleteFiles() {
        // Besides the encrypted pair, this removes any files with the same names in the current
        // user's temp folder, such as the plain manifest copy that readManifest decrypts there.
        Logger.error(logTag, "delete file:" + srcPath);
        FileUtil.deleteFile(new File(srcPath));
        FileUtil.deleteFile(new File(manifestPath));
        FileUtil.deleteFile(new File(StoragePaths.docDir
                + AppDataManager.getInstance().getCurrentUserId() + File.separator + "temp" + File.separator
                + PrivateDocUtils.getFileName(srcPath)));
        FileUtil.deleteFile(new File(StoragePaths.docDir
                + AppDataManager.getInstance().getCurrentUserId() + File.separator + "temp" + File.separator
                + PrivateDocUtils.getFileName(manifestPath)));
    }
}
