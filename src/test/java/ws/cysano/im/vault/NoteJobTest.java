package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.privatecall.R;

/**
 * Notes: from the note list a new note is written, saved encrypted, listed, and opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteJobTest {

    @Before
    public void signIn() {
        VaultTestAccount.signUp();
    }

    @Test
    public void newNoteIsSavedAndListed() {
        NoteActivity list = Robolectric.buildActivity(NoteActivity.class).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        list.findViewById(R.id.top_right_btn).performClick();
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), next.getComponent().getClassName());

        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, next).setup().get();
        ((EditText) editor.findViewById(R.id.new_note_content_edittext)).setText("Safe code 4711 for the locker");
        VaultTestAccount.waitPastDoubleTapGuard();
        editor.findViewById(R.id.new_note_back_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        List<NumberInfo> notes = NoteTableOperation.getNoteList(list);
        assertEquals(1, notes.size());
        NumberInfo note = notes.get(0);
        assertEquals("Safe code 4711 for the locker", note.value);
        assertEquals("Safe code 4", note.code);

        // opening it again shows the saved text
        Intent open = new Intent(list, NewNoteActivity.class).putExtra("noteID", note.id);
        NewNoteActivity again = Robolectric.buildActivity(NewNoteActivity.class, open).setup().get();
        assertEquals("Safe code 4711 for the locker",
                ((EditText) again.findViewById(R.id.new_note_content_edittext)).getText().toString());
    }

    @Test
    public void emptyNewNoteIsNotSaved() {
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        editor.findViewById(R.id.new_note_back_btn).performClick();
        assertTrue(NoteTableOperation.getNoteList(editor).isEmpty());
    }
}
