package ws.cysano.im.ui.note;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;

/**
 * This class is used to write the notes'content into note path
 */
public class NoteFileWriter {
  /**
   * write notes into path
   * 
   * @param content
   *          the content of notes
   * @param path
   *          the path of the notes file
   */
  public static void writeNote(String content, String path) {
    // Null content writes nothing and leaves any existing file untouched.
    if (content == null) {
      return;
    }
    LocalCrypto localCrypto = new LocalCrypto();
    // Content is encrypted for the current user id, so reading it back requires the same user.
    int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
    byte[] tmpWrite = null;
    try {
      tmpWrite = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return;
    }
    FileOutputStream fout = null;

    // Errors are not reported: SecurityException returns silently and IOException is only printed.
    try {
      // Opening the stream truncates any existing file at this path.
      fout = new FileOutputStream(path);
      fout.write(localCrypto.encrypt(tmpWrite, currentUserId));
      fout.flush();
    } catch (SecurityException e) {
      return;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Close runs whether or not the write succeeded.
      if (fout != null) {
        try {
          fout.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
