package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Builds the intent that opens a decrypted document in another app, by the MIME type of its
 * extension.
 */
public class FileIntentFactory {

    /**
     * @return an ACTION_VIEW intent for the file, or null when its extension has no known type
     */
    public static Intent createOpenIntent(File file) {
        String extension = PrivateDocUtils.getFileExtension(file.getName());
        if (extension == null) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        return intent;
    }
}
