/*
 * Lists the current user's saved call recordings by scanning recordDir/<userId>/ for manifest
 * files. Each manifest is decrypted with LocalCrypto into a temp copy, read as text, and the copy
 * is deleted. The text is then parsed as a plist into a RecordData. Only records whose .dat audio
 * file exists beside the manifest are returned. This is the read side of the format
 * RecordFileWriter writes.
 */
package ws.cysano.im.model.record;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.private_document.PrivateDocUtils;

public class RecordScanner {
    /**
     * Returns null when decryption fails or the text lacks "plist version", and a filled record
     * otherwise. For example, ".../rec.manifest" gives filePath ".../rec.dat" and tempPath
     * recordDir + userId + "/temp/rec.dat".
     */
    private RecordData parseRecord(File file) {
        RecordData recordData = null;
        String tempPath = StoragePaths.recordDir
                + AppDataManager.peekInstance().getCurrentUserId()
                + File.separator
                + "temp"
                + File.separator
                + file.getName();
        String path = file.getAbsolutePath();
        LocalCrypto lc = new LocalCrypto();
        boolean result = lc.decryptFile(
                file.getAbsolutePath(),
                tempPath,
                AppDataManager.peekInstance().getCurrentUserId());
        if (result) {
            String content = PrivateDocUtils.readFileText(tempPath);
            // The plaintext copy is deleted right after reading, before any parsing, so it is gone
            // whether or not the content turns out to be a plist.
            new File(tempPath).delete();
            if (content.contains("plist version")) {
                String fileName = file.getName();
                // Drops the last 9 characters, the length of ".manifest", so "rec.manifest" gives
                // "rec".
                String mediaFileName = file.getName().substring(
                        0,
                        fileName.length() - ".manifest".length());

                recordData = new RecordData();
                recordData.name = PrivateDocUtils.extractStringValue(content,
                        "<key>name</key>");
                recordData.createTime = PrivateDocUtils.extractDateValue(
                        content,
                        "<key>createtime</key>");
                recordData.aesKey = PrivateDocUtils.extractStringValue(content,
                        "<key>aes</key>");
                recordData.duration = PrivateDocUtils.extractStringValue(
                        content,
                        "<key>duration</key>");
                recordData.userId = AppDataManager.peekInstance()
                        .getCurrentUserId();
                recordData.filePath = path
                        .substring(
                                0,
                                path.length()
                                        - ".manifest".length())
                        + ".dat";

                recordData.tempPath = StoragePaths.recordDir
                        + AppDataManager.peekInstance().getCurrentUserId()
                        + File.separator
                        + "temp"
                        + File.separator
                        + mediaFileName
                        + ".dat";

                // A name that passes as a timestamp gives status 0. Any other name gives status 1
                // and cuts createTime to the 19 characters of "yyyy-MM-dd HH:mm:ss", which drops
                // anything after the seconds.
                boolean isValidTime = BackupUtils.isValidTimestamp(fileName
                        .replace(".manifest", ""));
                if (isValidTime) {
                    recordData.status = 0;
                } else {
                    String createTime = recordData.createTime;
                    if (createTime.length() > "yyyy-MM-dd HH:mm:ss".length()) {
                        recordData.createTime = createTime.substring(
                                0,
                                "yyyy-MM-dd HH:mm:ss".length());
                    }
                    recordData.status = 1;
                }
            }
        }
        return recordData;
    }

    /**
     * Skips subdirectories, failed parses and records whose audio file is missing. It keeps the
     * order listFiles returned, which File does not promise to be sorted.
     */
    private ArrayList<RecordData> parseRecords(File[] files) {
        ArrayList<RecordData> resultList = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            RecordData record = parseRecord(file);
            if (record != null && record.filePath != null) {
                if (new File(record.filePath).exists()) {// skip records without an audio file
                    resultList.add(record);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns an empty list when the user's record directory does not exist or is not a directory.
     */
    public ArrayList<RecordData> listRecords() {
        File file = new File(StoragePaths.recordDir
                + AppDataManager.peekInstance().getCurrentUserId()
                + File.separator);
        if (file.isDirectory()) {
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File ret = new File(dir.getAbsolutePath() + "/" + filename);
                    // Accepts any name that contains ".manifest" anywhere, not only names that end
                    // with it.
                    if (filename.contains(".manifest")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            return parseRecords(files);
        }
        return new ArrayList<>();
    }
}
