/*
 * Static helpers for private documents: file-name handling, size text, reading encrypted
 * manifests, encoding names, moving folders, transfer-log records, and opening a document.
 * readManifest decrypts a manifest to a plain copy, pulls values out by searching for key tags,
 * and derives the data path (".dat") and a decrypted target path. openDocument later decrypts the
 * data into that target with the manifest's Base64 key and starts a viewer. uniqueName keeps a
 * static counter between its recursive calls. The transfer-log helpers write rows through
 * PrivateDocTransferLogTable, and resetDocumentStates cancels all transfers and resets the rows
 * still in progress.
 */
package ws.cysano.im.ui.private_document;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class PrivateDocUtils {
    /**
     * Shared by every uniqueName call; it is reset to 0 as soon as a free name is found.
     */
    private static int duplicateCount = 0;

    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String fileName) {
        // Returns the text after the last dot: "a.b.txt" gives "txt", "name." gives an empty
        // string, and "name" or null gives null.
        String extension = null;
        if (fileName != null && fileName.length() > 0) {
            int last = fileName.lastIndexOf('.');
            if (last > -1 && last < fileName.length()) {
                extension = fileName.substring(last + 1, fileName.length());
            }
        }
        return extension;
    }

    /**
     * 截取去掉扩展名的文件名
     */
    public static String stripExtension(String fileName) {
        // Cuts at the last dot: "a.b.txt" gives "a.b"; a name with no dot, or null, comes back
        // unchanged.
        String extension = fileName;
        if (fileName != null && fileName.length() > 0) {
            int last = fileName.lastIndexOf('.');
            if (last > -1 && last < fileName.length()) {
                extension = fileName.substring(0, last);
            }
        }
        return extension;
    }

    /**
     * Returns only the number, with no unit. Below 1024 it is the plain integer (512 gives "512");
     * above that, "#.0" gives one decimal of the scaled value (1536 gives "1.5", 5000000 bytes
     * gives "4.8").
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#.0");
        if (size < 1024) {
            return String.valueOf(size) + "";
        } else if (size < 1024 * 1024) {
            return format.format((double) size / 1024) + "";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format((double) size / (1024 * 1024)) + "";
        } else {
            return format.format((double) size / (1024L * 1024 * 1024))
                    + "";
        }
    }

    /**
     * 读取manifest文件
     *
     * @param file    .manifest文件
     * @param userId  当前用户Id
     * @return 文档数据，读取失败时为null
     */
    public static PrivateDocData readManifest(File file, String userId) {
        // The plain copy goes to docDir + userId + "/temp", or to videoDir or imagesDir when the
        // manifest sits under "/video/hidden/" or "/images/hidden/", and it keeps the manifest's
        // file name. The method returns null when decryption fails or the text lacks "plist
        // version".
        StringBuilder tempDir = new StringBuilder();
        tempDir.append(StoragePaths.docDir);
        tempDir.append(userId);
        tempDir.append("/temp");
        if (file.getAbsolutePath().contains("/video/hidden/")){
            tempDir = new StringBuilder();
            tempDir.append(StoragePaths.videoDir);
        } else   if (file.getAbsolutePath().contains("/images/hidden/")){
            tempDir = new StringBuilder();
            tempDir.append(StoragePaths.imagesDir);
        }
        String srcDir = tempDir.toString() + "/" + file.getName();

        String src = file.getAbsolutePath();
        LocalCrypto crypto = new LocalCrypto();
        boolean isDcrypted = crypto.decryptFile(file.getAbsolutePath(), srcDir, userId);
        if (!isDcrypted) {
            return null;
        }
        String manifest = readFileText(srcDir);
        if (manifest.contains("plist version")) {
            // Drops the nine characters of ".manifest": "abc.manifest" gives "abc".
            String fileName = file.getName().substring(0, file.getName().length() - 9);
            PrivateDocData temp = new PrivateDocData();
            String name = extractStringValue(manifest, "<key>name</key>");
            String type = extractStringValue(manifest, "<key>type</key>");
            String createTime = extractDateValue(manifest, "<key>createtime</key>");
            String aes = extractStringValue(manifest, "<key>aes</key>");
            temp.name = name;
            temp.type = type;
            temp.createTime = createTime;
            temp.aes = aes;
            // 类型为/var/mobile/路径时按wav处理
            if (temp.type.startsWith("/var/mobile/")) {
                temp.type = "wav";
                // 　找到源文件，返回size
                temp.size = new File(src.substring(0, src.length() - 9)).length();
                Logger.debug("", "" + temp.name);
                String value = temp.name;
                value = value.replaceAll("", "<");
                value = value.replaceAll("", ">");
                value = value.replaceAll("", "&");
                value = value.replaceAll("&quot;", "\"");
                value = value.replaceAll("&apos;", "'");
                temp.name = decodeName(value);
            } else {
                // Long.parseLong throws NumberFormatException if the size entry is not a plain
                // integer.
                String stringValue = extractIntegerValue(manifest, "<key>size</key>");
                temp.size = Long.parseLong(stringValue);
            }
            // For example, "/d/abc.manifest" gives "/d/abc.dat", which is the pairing
            // PrivateDocFile's constructor expects when its path ends in ".dat".
            temp.path = src.substring(0, src.length() - 9) + ".dat";
            // The decrypted copy goes in the same folder as the plain manifest, for example
            // ".../temp/abc.pdf" for type "pdf"; openDocument reuses it if it already exists.
            temp.decryptedPath = tempDir.toString() + "/" + fileName + "." + temp.type;
            // Integer.valueOf throws NumberFormatException when userId is not numeric.
            temp.userId = Integer.valueOf(userId);
            return temp;
        }
        return null;
    }

    /**
     * 读文档数据
     */
    public static PrivateDocData readDocData(File file) {
        return readManifest(file, String.valueOf(AppDataManager
                .getInstance().getCurrentUserId()));
    }

    /**
     * 生成唯一的文件名
     */
    public static String uniqueName(String name, ArrayList<String> list) {
        // Returns null when name or list is null. Example with list ["a.txt", "a(1).txt"] and name
        // "a.txt": the counter becomes 1 and gives "a(1).txt", which is taken, so the recursive
        // call raises the counter to 2, cuts the three characters "(1)" and returns "a(2).txt". At
        // that point the counter is reset to 0.
        if (name == null || list == null) {
            return null;
        }
        if (!list.contains(name)) {
            duplicateCount = 0;
        } else {
            duplicateCount += 1;
            String extension = PrivateDocUtils
                    .getFileExtension(name);
            String nameTemp;
            if (duplicateCount == 1) {
                nameTemp = PrivateDocUtils
                        .stripExtension(name) + "(" + duplicateCount + ")";
            } else {
                String substring = PrivateDocUtils
                        .stripExtension(name);
                nameTemp = substring.substring(0,
                        substring.length() - 3)
                        + "("
                        + duplicateCount
                        + ")";
            }
            if (extension != null) {
                nameTemp = nameTemp + "." + extension;
            }
            name = uniqueName(nameTemp, list);
        }

        return name;
    }

    /**
     * base64编码文件名并平移字符
     *
     * @param name 文件名
     */
    public static String encodeName(String name) {
        // Base64-encodes the UTF-8 bytes, then moves each printable ASCII char (32 to 126) up by
        // one, with 126 wrapping to 32. Example: "A" becomes "QQ==", then "RR>>". Returns null for
        // null or empty input.
        String result = null;
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            char[] charStr = Base64.encodeToString(name.getBytes("utf-8"), Base64.NO_WRAP).toCharArray();
            for (int i = 0; i < charStr.length; i++) {
                int ch = charStr[i];
                if (ch >= 32 && ch <= 126) {
                    if (++ch == 126 + 1) {
                        ch = 32;
                    }
                }
                charStr[i] = (char) ch;
            }
            result = new String(String.valueOf(charStr).getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 还原平移的字符并base64解码文件名
     */
    public static String decodeName(String name) {
        // Reverses encodeName by moving each printable char down by one, with 32 wrapping to 126,
        // then Base64-decoding: "RR>>" becomes "QQ==", then "A". Input that is not valid Base64
        // after the shift makes Base64.decode throw IllegalArgumentException.
        String result = null;
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            char[] charStr = new String(name.getBytes("utf-8")).toCharArray();
            for (int i = 0; i < charStr.length; i++) {
                int ch = charStr[i];
                if (ch >= 32 && ch <= 126) {
                    if (--ch == 31) {
                        ch = 126;
                    }
                }
                charStr[i] = (char) ch;
            }
            byte[] bytes = Base64.decode(String.valueOf(charStr), Base64.NO_WRAP);
            result = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 移动文件夹
     *
     * @param from 原来的目录
     * @param to   目标目录
     */
    public static void moveFolder(String from, String to) {
        // Moves folder from into to under the same name, for example from "/r/A" to "/r/B" gives
        // "/r/B/A". Files are moved one at a time and subfolders recursively, and the call returns
        // at once when the target path equals from.
        String fileName = getFileName(from);
        String filePath = to + "/" + fileName;
        if (from.equals(filePath)) {
            return;
        }
        File fromFile = new File(from);
        File toFile = new File(filePath);
        toFile.mkdir();
        if (fromFile.isDirectory()) {
            for (File file : fromFile.listFiles()) {
                if (file.isDirectory()) {
                    moveFolder(file.getAbsolutePath(), filePath);
                } else {
                    File to2 = new File(filePath + "/" + file.getName());
                    try {
                        FileUtil.moveFile(file, to2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Removed only once emptied: a file that failed to move stays here, with its folder.
        fromFile.delete();
    }

    /**
     * 移动到My Document文件夹下的唯一文件名
     *
     * @param filePath 文件路径
     * @return 唯一的文件名
     */
    public static String uniqueMyDocumentName(String filePath) {
        // Gathers the display names of files, not folders, directly inside the current user's My
        // Document folder, then makes the last segment of filePath unique against them.
        ArrayList<String> fileNames = new ArrayList<String>();
        int currentUserId = AppDataManager.getInstance().getCurrentUserId();
        String rootPath = StoragePaths.docDir + String.valueOf(currentUserId)
                + "/My Document";
        PrivateDocLister lister = new PrivateDocLister(AppDataManager
                .getInstance().getContext(), rootPath);
        ArrayList<PrivateDocData> renameAndList = lister.renameAndList();
        if (renameAndList != null && renameAndList.size() > 0) {
            for (PrivateDocData docData : renameAndList) {
                if (!docData.type.equalsIgnoreCase("folder")) {
                    fileNames.add(docData.name);
                }
            }
        }
        String[] split = filePath.split("/");
        String name = split[split.length - 1];
        return PrivateDocUtils.uniqueName(name, fileNames);
    }

    /**
     * 将目标文件添加到数据库中
     *
     * @param filePath   文件路径
     * @param rootPath   生成目标文件所在的根目录
     * @param fileLength 文件大小
     * @param aes        秘钥字符串
     * @param coverPath  封面路径
     * @return 插入数据库的id
     */
    public static int addToDatabase(String filePath, String rootPath,
                                    boolean useManfile, long fileLength, String aes, String coverPath) {
        // When useManfile is true the row gets operation 0 and a unique My Document name;
        // otherwise it gets operation 1 and the last segment of rootPath. The key is stored in
        // revision and the cover path in data1. The value returned is the id field as it reads
        // after insertLog.
        TransferLog fileLog = new TransferLog();
        fileLog.authorityId = AppDataManager.getInstance().getCurrentUserId();
        fileLog.outputPath = rootPath;
        fileLog.inputPath = filePath;
        fileLog.totalSize = fileLength;
        fileLog.revision = aes;
        fileLog.data1 = coverPath;
        if (useManfile) {
            fileLog.operation = 0;
            fileLog.name = uniqueMyDocumentName(filePath);
        } else {
            fileLog.operation = 1;
            fileLog.name = getFileName(rootPath);
        }
        fileLog.state = 2;
        PrivateDocTransferLogTable.insertLog(fileLog, AppDataManager.getInstance().getContext());
        return fileLog.id;
    }

    /**
     * 更新数据库状态
     *
     * @param filePath   文件路径
     * @param rootPath   最终生成文件路径
     * @param fileLength 文件大小
     * @param aes        秘钥字符串
     * @param coverPath  封面路径
     */
    public static void updateInDatabase(String filePath, String rootPath, boolean useManfile,
                                        long fileLength, String aes, String coverPath) {
        // Uses the same field mapping as addToDatabase, but marks the whole length as handled and
        // uses state 1, written through insertLogWithHandleSize.
        TransferLog fileLog = new TransferLog();
        fileLog.authorityId = AppDataManager.getInstance().getCurrentUserId();
        fileLog.outputPath = rootPath;
        fileLog.inputPath = filePath;
        fileLog.totalSize = fileLength;
        fileLog.handleSize = fileLength;
        fileLog.data1 = coverPath;
        fileLog.revision = aes;
        if (useManfile) {
            fileLog.operation = 0;
            fileLog.name = uniqueMyDocumentName(filePath);
        } else {
            fileLog.operation = 1;
            fileLog.name = getFileName(rootPath);
        }
        fileLog.state = 1;
        PrivateDocTransferLogTable.insertLogWithHandleSize(fileLog, AppDataManager.getInstance().getContext());
    }

    /**
     * 获取文件名
     *
     * @param filePath 文件路径
     * @return 文件名
     */
    public static String getFileName(String filePath) {
        // Returns the last segment after "/": "/a/b.txt" gives "b.txt", and "/a/b/" gives "b",
        // because split drops trailing empty strings.
        String[] split = filePath.split("/");
        return split[split.length - 1];
    }

    /**
     * 读文本文件
     */
    public static String readFileText(String fileName) {
        // Every line, including the last, is rejoined with a "\n" after it. An empty or unreadable
        // file gives null, and the platform default charset is used.
        String res = null;
        File file = new File(fileName);
        try {
            FileInputStream input = new FileInputStream(file);
            if (input != null) {
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader bufferReader = new BufferedReader(inputReader);
                String line = null;
                while ((line = bufferReader.readLine()) != null) {
                    if (res == null) {
                        res = line + "\n";
                    } else {
                        res += line + "\n";
                    }
                }
                bufferReader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 读取StringValue值
     *
     * @param manifest manifest文件
     * @param key      key名称
     * @return StringValue的值
     */
    public static String extractStringValue(String manifest, String key) {
        // Finds the key, then returns the text of the first <string> element after it:
        // "<key>name</key>\n<string>x</string>" gives "x". A missing key gives an empty string.
        int indexOf = manifest.indexOf(key);
        if (indexOf == -1) {
            return "";
        }
        String temp = manifest.substring(indexOf);
        temp = temp.substring(temp.indexOf("<string>") + "<string>".length(),
                temp.indexOf("</string>"));
        return temp;
    }

    /**
     * 读取IntegerValue
     *
     * @param manifest manifest文件
     * @param key      key名称
     * @return IntegerValue的值
     */
    public static String extractIntegerValue(String manifest, String key) {

        // The key must be present; otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String temp = manifest.substring(manifest.indexOf(key));
        temp = temp.substring(temp.indexOf("<integer>") + "<integer>".length(),
                temp.indexOf("</integer>"));
        return temp;
    }

    /**
     * 读取DateValue的值
     *
     * @param manifest manifest文件
     * @param key      key名称
     * @return DateValue的值
     */
    public static String extractDateValue(String manifest, String key) {
        // Returns an empty string when the closing tag does not come after the opening tag, for
        // example when no date element follows the key.
        String temp = manifest.substring(manifest.indexOf(key));
        int start = temp.indexOf("<date>") +
                "<date>".length();
        int end = temp.indexOf("</date>");
        if (end <= start) {
            return "";
        }
        temp = temp.substring(start, end);
        temp = temp.replace("", " ");
        temp = temp.replace("", "");
        return temp;
    }

    /**
     * The data file is decrypted only when the decrypted copy is not there yet, using the key
     * decoded from the manifest's Base64 aes value. The method returns false when decryption fails
     * or startActivity throws. A null intent shows a toast but still returns true.
     */
    public static boolean openDocument(PrivateDocData item, Context context) {
        PrivateDocCrypto docCrypto;
        String src = item.path;
        String dest = item.decryptedPath;
        boolean operateSuccess = true;

        if (!new File(dest).exists()) {
            // 解密此文件
            byte[] bytes = Base64.decode(item.aes, Base64.NO_WRAP);
            docCrypto = new PrivateDocCrypto(bytes);
            operateSuccess = docCrypto.decryptFile(src, dest);

        }
        if (operateSuccess) {
            Intent intent = FileIntentFactory.createOpenIntent(new File(dest));
            try {
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    ToastUtil.show(context, R.string.privatedoc_form_unsupport);
                }
            } catch (Exception e) {

                ToastUtil.show(context, R.string.privatedoc_form_unsupport);
                operateSuccess = false;
            }
        }
        return operateSuccess;
    }


    /**
     * Removes the decrypted copies left in the temp folder of the signed-in account, when the app
     * locks.
     */
    public static void cleanUp(UserProfile user) {
        // user is only checked for null; the folder that gets cleared is built from the current
        // user ID.
        if (user == null) {
            return;
        }
        FileUtil.clearDirectory(StoragePaths.docDir + AppDataManager.getInstance().getCurrentUserId()
                + File.separator + "temp");
    }

    /**
     * Cancels every transfer in TransferManager first, then writes state 0 and a handled size of 0
     * back for each log of userId that findInProgress returns.
     */
    public static void resetDocumentStates(int userId) {
        // 停止之前所有转移的文件，并切除为失败
        TransferManager.getInstance().cancelAll();
        List<TransferLog> inProgress = PrivateDocTransferLogTable
                .findInProgress(userId, AppDataManager.getInstance()
                        .getContext());
        for (TransferLog fileLog : inProgress) {
            // 停止之前所有转移的文件，并切除为失败
            fileLog.state = 0;
            fileLog.handleSize = 0;
            PrivateDocTransferLogTable.updateState(fileLog,
                    AppDataManager.getInstance().getContext());
        }
    }
}
