package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Note editor: a new note, or the note "noteID". The text is saved (encrypted by
 * NoteTableOperation) on save, on back and before sharing; its first 11 characters are the
 * title. Sharing goes through ShareNoteActivity: copy, SMS, email, or a friend's chat, which
 * closes the editor with RESULT_OK.
 */
public class NewNoteActivity extends BaseActivity implements OnClickListener {
  private static final int REQUEST_SHARE = 1;
  private static final int REQUEST_FRIEND = 2;

  private EditText contentEdit;
  private TextView timeView;
  private View bottomBar;
  private NumberInfo note;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.new_note);

    Button backButton = (Button) findViewById(R.id.new_note_back_btn);
    backButton.setOnClickListener(this);
    Button saveButton = (Button) findViewById(R.id.new_note_save_btn);
    saveButton.setOnClickListener(this);
    Button shareButton = (Button) findViewById(R.id.new_note_share_btn);
    shareButton.setOnClickListener(this);
    contentEdit = (EditText) findViewById(R.id.new_note_content_edittext);
    timeView = (TextView) findViewById(R.id.new_note_time_textview);
    bottomBar = findViewById(R.id.new_note_bottom_layout);

    // The share bar gives way to the soft keyboard.
    ResizeRelativeLayout root = (ResizeRelativeLayout) findViewById(R.id.new_note_root_layout);
    root.setOnResizeListener(new ResizeRelativeLayout.OnResizeListener() {
      @Override
      public void OnResize(int w, int h, int oldw, int oldh) {
        if (oldh > 0) {
          bottomBar.setVisibility(h < oldh ? View.GONE : View.VISIBLE);
        }
      }
    });

    int noteId = getIntent().getIntExtra("noteID", -1);
    if (noteId >= 0) {
      note = NoteTableOperation.getNote(noteId, this);
    }
    if (note != null) {
      contentEdit.setText(note.value);
      timeView.setText(note.name);
    } else {
      timeView.setText(DateUtil.getCurrentDateTime());
    }
  }

  /** Saves the text; an empty new note is not saved. */
  private void saveNote() {
    String content = contentEdit.getText().toString();
    if (note == null && StringUtil.isEmpty(content)) {
      return;
    }
    boolean isNew = note == null;
    if (isNew) {
      note = new NumberInfo();
    } else if (content.equals(note.value)) {
      return;
    }
    note.value = content;
    note.code = content.length() > 10 ? content.substring(0, 11) : content;
    note.name = DateUtil.getCurrentDateTime();
    note.type = AppDataManager.peekInstance().getCurrentUserId();
    if (isNew) {
      NoteTableOperation.saveNote(note, this);
    } else {
      NoteTableOperation.updateNote(note, this);
    }
    timeView.setText(note.name);
  }

  @Override
  public void onClick(View v) {
    if (DoubleClickGuard.isFastDoubleClick()) {
      return;
    }
    switch (v.getId()) {
    case R.id.new_note_back_btn:
      saveNote();
      finish();
      break;
    case R.id.new_note_save_btn:
      saveNote();
      Toast.makeText(this, R.string.note_saved, Toast.LENGTH_SHORT).show();
      break;
    case R.id.new_note_share_btn:
      saveNote();
      if (!StringUtil.isEmpty(contentEdit.getText().toString())) {
        startActivityForResult(new Intent(this, ShareNoteActivity.class), REQUEST_SHARE);
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    String content = contentEdit.getText().toString();
    if (requestCode == REQUEST_SHARE) {
      switch (resultCode) {
      case 10: // copy
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", content));
        Toast.makeText(this, R.string.note_copied, Toast.LENGTH_SHORT).show();
        break;
      case 9: // sms
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        sms.putExtra("sms_body", content);
        startActivity(sms);
        break;
      case 8: // email
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, note != null ? note.code : "");
        email.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(email, getString(R.string.note_share)));
        break;
      case 7: // a friend's chat
        Intent choose = new Intent(this, ChooseFriendActivity.class);
        choose.putExtra("from", "NewNoteActivity");
        startActivityForResult(choose, REQUEST_FRIEND);
        break;
      default:
        break;
      }
    } else if (requestCode == REQUEST_FRIEND && resultCode == Activity.RESULT_OK && data != null && note != null) {
      // The chat sends the note as an encrypted file of the current user.
      if (StringUtil.isEmpty(note.extra)) {
        MsgFilePaths paths = new MsgFilePaths();
        paths.setCachePath(StoragePaths.chatNoteDir);
        note.extra = paths.cacheFilePath;
        NoteTableOperation.updateNote(note, this);
      }
      // A note that could not be written is not sent: the chat would send a truncated file.
      if (!NoteFileWriter.writeNote(note.value, note.extra)) {
        return;
      }
      Intent chat = new Intent(this, ChatListViewActivity.class);
      chat.putExtra("groupType", data.getIntExtra("groupType", 0));
      chat.putExtra("groupId", data.getStringExtra("groupId"));
      chat.putExtra("groupName", data.getStringExtra("groupName"));
      chat.putExtra("message_params_note_share_type", "message_params_note_share_type");
      chat.putExtra("path", note.extra);
      chat.putExtra("title", note.code);
      startActivity(chat);
      setResult(Activity.RESULT_OK);
      finish();
    }
  }
}
