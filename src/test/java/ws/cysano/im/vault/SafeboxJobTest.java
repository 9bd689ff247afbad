package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.privatecall.R;

/**
 * Safe box: the vault's home screen opens each vault (documents, notes, passwords, app lock).
 */
@RunWith(RobolectricTestRunner.class)
public class SafeboxJobTest {

    @Before
    public void setUp() {
        VaultTestAccount.signUp();
    }

    private static void opens(SafeboxActivity box, int tile, Class<?> screen) {
        VaultTestAccount.waitPastDoubleTapGuard();
        box.findViewById(tile).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(box).getNextStartedActivity();
        assertNotNull("tile opened nothing", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tilesOpenTheVaults() {
        SafeboxActivity box = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(box).getNextStartedActivity() != null) {
            // screens the home screen opens by itself (guides)
        }
        opens(box, R.id.tv_safebox_document, PrivateDocumentActivity.class);
        opens(box, R.id.tv_safebox_note, NoteActivity.class);
        opens(box, R.id.tv_safebox_password, PasswordManagerActivity.class);
        opens(box, R.id.tv_safebox_lock_hide_app, AppLockManagerActivity.class);
    }
}
