package ws.cysano.im.ui.note;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Shows a note sent in chat ("cgm"): the note file of the message (the sender's copy) or the text
 * the downloader kept for a received one. It can be saved into the user's own notes, except when
 * opened from the unread-message list.
 */
public class DisplayNoteContentActivity extends BaseActivity implements OnClickListener {
  private String noteText = "";

  /** The whole file, or null when it cannot be read. */
  public static byte[] readFileBytes(String path) {
    File file = new File(path);
    if (!file.exists()) {
      return null;
    }
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      byte[] bytes = new byte[(int) file.length()];
      int offset = 0;
      while (offset < bytes.length) {
        int n = in.read(bytes, offset, bytes.length - offset);
        if (n < 0) {
          break;
        }
        offset += n;
      }
      return bytes;
    } catch (IOException e) {
      Logger.error("DisplayNoteContentActivity", "read failed: " + e.getMessage());
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /** The text of a note file encrypted under the key of keyId, or "" when it cannot be read. */
  public static String decryptText(String path, int keyId) {
    if (StringUtil.isEmpty(path)) {
      return "";
    }
    byte[] bytes = readFileBytes(path);
    if (bytes == null) {
      return "";
    }
    byte[] plain = new LocalCrypto().decrypt(bytes, keyId);
    if (plain == null) {
      return "";
    }
    try {
      return new String(plain, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.display_note_content);

    Button backButton = (Button) findViewById(R.id.display_note_back_btn);
    backButton.setOnClickListener(this);
    Button saveButton = (Button) findViewById(R.id.display_note_save_btn);
    saveButton.setOnClickListener(this);
    TextView titleView = (TextView) findViewById(R.id.display_note_title_textview);
    TextView contentView = (TextView) findViewById(R.id.display_note_content_textview);

    ChatGroupMessage message = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
    int userId = AppDataManager.peekInstance().getCurrentUserId();
    if (message != null) {
      noteText = decryptText(message.message, userId);
      if (StringUtil.isEmpty(noteText) && !StringUtil.isEmpty(message.subPath)) {
        String text = new LocalCrypto().decryptText(message.subPath, userId);
        noteText = text == null ? "" : text;
      }
    }
    titleView.setText(noteText.length() > 10 ? noteText.substring(0, 11) : noteText);
    contentView.setText(noteText);
    if ("ChatListViewActivityUnreadMsg".equals(getIntent().getStringExtra("fromActivity"))
        || StringUtil.isEmpty(noteText)) {
      saveButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.display_note_back_btn:
      finish();
      break;
    case R.id.display_note_save_btn:
      NumberInfo note = new NumberInfo();
      note.value = noteText;
      note.code = noteText.length() > 10 ? noteText.substring(0, 11) : noteText;
      note.name = DateUtil.getCurrentDateTime();
      note.type = AppDataManager.peekInstance().getCurrentUserId();
      if (NoteTableOperation.saveNote(note, this)) {
        Toast.makeText(this, R.string.note_saved, Toast.LENGTH_SHORT).show();
        v.setVisibility(View.GONE);
      }
      break;
    default:
      break;
    }
  }
}
