/*
 * Writes a call recording's manifest. exportRecord builds a plist XML document from a RecordData
 * and writes it to a plain temp file under the current user's record directory. It then encrypts
 * that file into manifestPath with LocalCrypto, keyed by the current user id, and deletes the temp
 * file. RecordScanner reads the result back.
 */
package ws.cysano.im.model.record;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class RecordFileWriter extends PrivateDocFile {
    private String tag = "RecordFileOpt";

    public RecordFileWriter(Context ctx, String manifestFilePath) {
        super(ctx, manifestFilePath);
    }

    /**
     * Logs srcPath and then leaves all deleting to the superclass.
     */
    @Override
    public void deleteFiles() {
        Logger.log(tag, "delete file:" + srcPath);
        super.deleteFiles();
    }

    public void exportRecord(RecordData recordData) throws IOException {
        // The temp file has the manifest's file name but lives in recordDir/<userId>/temp/. That
        // directory must already exist, or FileOutputStream throws FileNotFoundException.
        String tempPath = StoragePaths.recordDir
                + AppDataManager.peekInstance().getCurrentUserId()
                + File.separator
                + "temp"
                + File.separator
                + PrivateDocUtils.getFileName(this.manifestPath);
        File manifestFile = new File(tempPath);
        FileOutputStream fo = new FileOutputStream(manifestFile);

        PrivateDocData data = new PrivateDocData();
        data.filePath = recordData.filePath;
        data.name = recordData.name;
        data.aes = recordData.aesKey;
        String temp = recordData.tempPath;
        File file = new File(temp);
        // size is the length of the file at tempPath, not at filePath; File.length gives 0 when
        // that file does not exist.
        data.size = file.length();
        // Evaluates to "wav".
        data.type = ".wav".substring(1);
        data.createTime = recordData.createTime;

        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n" + "<dict>\n";

        // duration is appended as its own string entry after the shared fields, and RecordScanner
        // finds it by "<key>duration</key>".
        String content = header + buildManifestXml(data)
                + buildStringEntry("duration", recordData.duration)
                + "</dict>\n" + "</plist>";

        fo.write(content.getBytes());

        fo.flush();
        fo.close();

        // Encryption runs only after close, so the whole XML is on disk first. The plaintext temp
        // file is deleted after encryptFile returns, whatever that call reports.
        LocalCrypto lc = new LocalCrypto();
        lc.encryptFile(tempPath, this.manifestPath, AppDataManager
                .peekInstance().getCurrentUserId());
        FileUtil.deleteFile(manifestFile);
    }

    /**
     * For example, ("duration", "12") gives "<key>duration</key>\n<string>12</string>\n", and a
     * null content gives "<string>null</string>".
     */
    private String buildStringEntry(String type, String content) {
        StringBuilder sb = new StringBuilder();
        sb.append("<key>").append(type).append("</key>\n");
        sb.append("<string>").append(content).append("</string>\n");
        return sb.toString();
    }

}
