/*
 * Lists the current user's notes and lets the user search, open, add and delete them. When
 * launched with a fromchat extra of 100, it instead hands a tapped note back to the caller as a
 * file written by NoteFileWriter. onCreate builds the views, runs the dot-lock check and registers
 * a receiver that closes the screen on a wrong PIN; onDestroy unregisters that receiver. onResume
 * reloads the list from NoteTableOperation each time, removing empty notes first. Adding and
 * editing both go through NewNoteActivity with request code 2, and the search box drives the
 * ListView text filter backed by NoteAdapter's filter.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.privatecall.R;

public class NoteActivity extends BaseActivity
    implements OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  private static int defaultFlag = 1;
  private Button backButton,
      rightButton;
  private TextView titleView,
      emptyNoteView;
  private ListView noteListView;
  private SearchView searchView; // search board
  private NoteAdapter noteAdapter;
  private AlertDialog deleteDialog;
  /**
   * Position of the long-pressed row, kept so showDeleteConfirm can find the note after two
   * dialogs; it indexes the adapter's current, possibly filtered, list.
   */
  private int selectedPosition;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.note);

    initViews();
    DotLockHelper.checkDotLock(this, 255, 4);

    // Registered here and unregistered in onDestroy, so the pair stays balanced over the
    // activity's life.
    registerPinReceiver();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(pinReceiver);
  }

  /**
   * Listens for the PIN result so the screen closes on a wrong PIN.
   */
  private void registerPinReceiver() {
    registerReceiver(pinReceiver, new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
  }

  private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
        // A missing extra defaults to false, so an ACTION_PIN broadcast without input_correct also
        // closes the screen.
        boolean correct = intent.getBooleanExtra("input_correct", false);
        if (!correct) {
          finish();
        }
      }
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case 2:
      // Request code 2 is used for both new and existing notes. Setting an empty query reaches
      // SearchQueryListener, which clears the list filter; RESULT_OK from the editor also closes
      // this screen.
      searchView.setQuery("", true);
      if (resultCode == Activity.RESULT_OK) {
        finish();
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Defaults to 0 when the extra is absent. Storing it as the list's tag lets onItemClick read
    // it through parent.getTag(); the boxed Integer is what that cast expects.
    int fromChatFlag = getIntent().getIntExtra("fromchat", 0);

    if (fromChatFlag == 100) {
      rightButton.setVisibility(View.GONE);
    }
    noteListView.setTag(fromChatFlag);

    // The first pass deletes every note whose content is empty. The list is then read again so the
    // count and the adapter leave those notes out.
    List<NumberInfo> mNoteList = NoteTableOperation.getNoteList(this);
    for (int i = 0; i < mNoteList.size(); i++) {
      NumberInfo temp = mNoteList.get(i);
      String content = temp.value;
      Logger.debug("NoteActivity", "mNoteList--->i:" + i + ",id:" + temp.id);

      if (StringUtil.isEmpty(content)) {
        NoteTableOperation.deleteNote(temp.id, this);
      }
    }

    List<NumberInfo> noteList = NoteTableOperation.getNoteList(this);
    if (noteList == null || noteList.isEmpty()) {
      titleView.setText(R.string.safebox_notes);
      emptyNoteView.setVisibility(View.VISIBLE);
      noteListView.setVisibility(View.GONE);
    } else {
      // With three notes, for example, the title reads as the notes label followed by "(3)".
      titleView.setText(getResources().getString(R.string.safebox_notes)
        + "(" + noteList.size() + ")");
      emptyNoteView.setVisibility(View.GONE);
      noteListView.setVisibility(View.VISIBLE);
    }

    // A new adapter is built on every resume, so the list always starts unfiltered; text filtering
    // calls the adapter's getFilter.
    noteAdapter = new NoteAdapter(this, noteList);
    noteListView.setAdapter(noteAdapter);
    noteListView.setTextFilterEnabled(true);

  }

  private void initViews() {
    backButton = (Button) findViewById(R.id.top_back_btn);
    rightButton = (Button) findViewById(R.id.top_right_btn);
    titleView = (TextView) findViewById(R.id.top_title);
    emptyNoteView = (TextView) findViewById(R.id.none_notes_tv);

    backButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    noteListView = (ListView) findViewById(R.id.note_listView);
    noteListView.setOnItemClickListener(this);
    noteListView.setOnItemLongClickListener(this);
    searchView = (SearchView) findViewById(R.id.note_searchview);

    // Restyles the search box's inner text field, plate, edit frame, search icon and close button
    // by looking up their android:id names at run time.
    int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
    TextView searchText = (TextView) searchView.findViewById(searchSrcTextId);
    searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    searchText.setTextColor(getResources().getColor(R.color.black));

    int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
    View searchPlate = (View) searchView.findViewById(searchPlateId);
    searchPlate.setBackgroundColor(Color.TRANSPARENT);
    int editFrameId = searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null);
    View editFrame = (View) searchView.findViewById(editFrameId);
    editFrame.setBackgroundResource(R.drawable.searchbox);
    int searchPlateIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
    ImageView searchPlateIcon = (ImageView) searchView.findViewById(searchPlateIconId);
    searchPlateIcon.setImageResource(R.drawable.icon_search);
    int closeBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
    ImageView closeBtn = (ImageView) searchView.findViewById(closeBtnId);
    closeBtn.setImageResource(R.drawable.icon_delete);

    searchView.setOnQueryTextListener(new SearchQueryListener());
  }

  @Override
  public void onClick(View v) {
    // Fast repeated taps are dropped so one tap opens at most one screen.
    if (DoubleClickGuard.isFastDoubleClick()) {
      return;
    }
    switch (v.getId()) {
    case R.id.top_back_btn:
      finish();
      break;
    case R.id.top_right_btn:
      // A non-premium user for whom canAddNote is false is sent to the premium guide instead of
      // the editor; premium users skip the limit check.
      if (!PremiumFeatures.isPremiumPurchased() && !NoteTableOperation.canAddNote(this,
              AppDataManager.peekInstance().getCurrentUserId())) {
        GuideManager.startPremiumGuide("B5", this);
        break;
      }
      Intent addnote = new Intent();
      addnote.setClass(this, NewNoteActivity.class);
      startActivityForResult(addnote, 2);
      break;
    default:
      break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // A tap within 800 ms of the previous one is ignored.
    if (DoubleClickGuard.isRepeatClick(800L)) {
      return;
    }

    switch (parent.getId()) {
    case R.id.note_listView:
      NumberInfo temp = noteAdapter.getNoteAt(position);
      if ((Integer) parent.getTag() == 100) {

        // A note without a file path gets a new cache path under the chat note directory. The row
        // is updated after writing, so later picks reuse the same file. A note that could not be
        // written is not returned to the chat.
        if (StringUtil.isEmpty(temp.extra)) {
          MsgFilePaths paths = new MsgFilePaths();
          paths.setCachePath(StoragePaths.chatNoteDir);
          temp.extra = paths.cacheFilePath;
        }
        if (!NoteFileWriter.writeNote(temp.value, temp.extra)) {
          break;
        }
        NoteTableOperation.updateNote(temp, this);

        Intent intent = new Intent();
        // The caller gets the file path, and the note's code field as the title; code is the same
        // field the adapter shows as the row title.
        intent.putExtra("returnchatpath", temp.extra);
        intent.putExtra("returnchattitle", temp.code);
        setResult(Activity.RESULT_OK, intent);
        finish();
      } else {
        // Outside chat mode, the tap opens the editor on this note's id, and onActivityResult
        // handles its return under code 2.
        Intent i = new Intent();
        i.putExtra("noteID", temp.id);
        i.setClass(this, NewNoteActivity.class);
        startActivityForResult(i, 2);
      }
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view,
      int position, long id) {
    // Returning true consumes the long press, so no item click follows it.
    boolean longClickResult = false;
    switch (parent.getId()) {
    case R.id.note_listView:
      NumberInfo temp = noteAdapter.getNoteAt(position);
      selectedPosition = position;
      String[] items = { getResources().getString(R.string.array_delete),
          getResources().getString(R.string.cancel) };
      // The dialog title shows the note's content (value), and the items go to
      // deleteDialogListener.
      deleteDialog = new AlertDialog.Builder(this)
          .setTitle(temp.value)
          .setItems(items, deleteDialogListener)
          .show();
      longClickResult = true;
      break;
    default:
      break;
    }
    return longClickResult;
  }

  /**
   * Index 0 is delete and 1 is cancel, matching the items array. Delete opens a second
   * confirmation instead of deleting at once.
   */
  private DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
      case 0:
        deleteDialog.dismiss();
        showDeleteConfirm();
        break;
      case 1:
        deleteDialog.dismiss();
        break;
      default:
        break;
      }
    }
  };

  private void showDeleteConfirm() {
    // The note is read when the dialog opens, so the OK button deletes that note's id.
    final NumberInfo temp = noteAdapter.getNoteAt(selectedPosition);
    MessageDialog dialog = new MessageDialog(this);
    dialog.setTitle(R.string.note_delete);
    dialog.setMessage(getString(R.string.note_delete_context));
    dialog.setPositiveButton(R.string.ok, new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // After the delete, the full list is reloaded and given to the existing adapter through
        // setNotes. That call replaces both its shown and unfiltered lists, so the rows show all
        // remaining notes.
        NoteTableOperation.deleteNote(temp.id, NoteActivity.this);
        List<NumberInfo> mNoteList = NoteTableOperation
            .getNoteList(NoteActivity.this);
        if (mNoteList == null || mNoteList.isEmpty()) {
          titleView.setText(R.string.safebox_notes);
          emptyNoteView.setVisibility(View.VISIBLE);
          noteListView.setVisibility(View.GONE);
        } else {
          titleView.setText(getResources().getString(R.string.safebox_notes)
              + "(" + mNoteList.size() + ")");
          emptyNoteView.setVisibility(View.GONE);
          noteListView.setVisibility(View.VISIBLE);
        }
        noteAdapter.setNotes(mNoteList);
        noteAdapter.notifyDataSetChanged();
      }
    });
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.show();
  }

  /**
   * Submitting returns false and does nothing more. Each text change either clears the filter or
   * sets the filter text, which runs NoteAdapter's NoteFilter; returning true marks the change as
   * handled.
   */
  class SearchQueryListener implements SearchView.OnQueryTextListener {

    @Override
    public boolean onQueryTextSubmit(String query) {
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      if (TextUtils.isEmpty(newText)) {
        noteListView.clearTextFilter();
      } else {
        noteListView.setFilterText(newText);
        noteListView.dispatchDisplayHint(4);
      }
      return true;
    }
  }
}
