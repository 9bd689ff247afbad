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
   * @return true once the note is written; false when nothing or not all of it was (the file may
   *         then be truncated)
   */
  public static boolean writeNote(String content, String path) {
    // Null content writes nothing and leaves any existing file untouched.
    if (content == null) {
      return false;
    }
    LocalCrypto localCrypto = new LocalCrypto();
    // Content is encrypted for the current user id, so reading it back requires the same user.
    int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
    byte[] tmpWrite = null;
    try {
      tmpWrite = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return false;
    }
    FileOutputStream fout = null;

    // A SecurityException or IOException returns false, the IOException printed.
    try {
      // Opening the stream truncates any existing file at this path.
      fout = new FileOutputStream(path);
      fout.write(localCrypto.encrypt(tmpWrite, currentUserId));
      fout.flush();
    } catch (SecurityException e) {
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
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
    return true;
  }
}
