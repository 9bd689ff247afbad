/*
 * Static file helpers for download temp files. Each append opens the file in append mode, so
 * chunks add up in the order they arrive. totalBytesWritten grows with each append and is reset to
 * the file size by getFileLength.
 */
package ws.cysano.im.model.download;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.util.StringUtil;

public class FileHelper {
    private static int totalBytesWritten = 0;

    /**
     * Returns false for a null path or any exception, including null data.
     */
    public static boolean appendBytes(byte[] data, String filePath) {
        boolean success = false;
        if (filePath != null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath, true);
                fileOutputStream.write(data);
                fileOutputStream.flush();
                totalBytesWritten += data.length;
                fileOutputStream.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns false for an empty path, a missing file or a failed delete.
     */
    public static boolean deleteFile(String filePath) {
        boolean success = false;
        if (!StringUtil.isEmpty(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                success = f.delete();
            }
        }
        return success;
    }

    /**
     * A missing file counts as length 0, which makes a download start from the beginning.
     */
    public static int getFileLength(String filePath) {
        File f = new File(filePath);
        int length;
        if (!f.exists()) {
            length = 0;
        } else {
            length = (int) f.length();
            totalBytesWritten = length;
        }
        return length;
    }
}
