package ws.cysano.im.ui.chat.file;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for chat downloads.
 */
public class ChatFileUtil {

    /**
     * The file fileName in dir, created (with its directory) when it does not exist yet. An
     * existing file is returned as it is.
     */
    public File resolveFile(String dir, String fileName) throws IOException {
        File directory = new File(dir);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(directory, fileName);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file.getPath());
        }
        return file;
    }
}
