package ws.cysano.im.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.user.ShareCysaNoActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Profile job, opened from My account's profile row: a portrait picked from the gallery and
 * cropped goes to the server as the head image, then the profile follows and its new version is
 * stored; the Cysa number row shares the number to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoJobTest {

    @Test
    public void portraitUploadedAndNumberShared() throws Exception {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        // My account's profile row opens the profile editor.
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent()).setup().get();
        // the guide My account opens over itself at first is closed unanswered
        while (Shadows.shadowOf(account).getNextStartedActivity() != null) {
        }
        account.findViewById(R.id.my_account_profile_relativelayout).performClick();
        Intent editIntent = Shadows.shadowOf(account).getNextStartedActivity();
        assertEquals(MyProfileEditActivity.class.getName(), editIntent.getComponent().getClassName());
        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class, editIntent).setup().get();
        int versionBefore = AppDataManager.peekInstance().getUserSettings().profileVersionCode;

        // The screen ignores a tap within 1 s of the last one.
        Thread.sleep(1000);
        edit.findViewById(R.id.my_profile_edit_add_photo_img).performClick();
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(AddPortraitActivity.class.getName(), pick.getComponent().getClassName());
        AddPortraitActivity portrait = Robolectric.buildActivity(AddPortraitActivity.class, pick).setup().get();
        Dialog options = ShadowDialog.getLatestDialog();
        ((ListView) options.findViewById(R.id.lv_dialog)).performItemClick(null, 1, 1);
        assertTrue(portrait.isFinishing());
        Shadows.shadowOf(edit).receiveResult(pick, Shadows.shadowOf(portrait).getResultCode(),
                Shadows.shadowOf(portrait).getResultIntent());

        // The gallery hands back a picture, the crop screen its cropped bytes.
        Intent gallery = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png.toByteArray());
        out.close();
        Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = Shadows.shadowOf(edit).getNextStartedActivity();
        assertNotNull(crop);
        Shadows.shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("bitmap", png.toByteArray()));
        AccountTestSupport.settle();

        UserProfile stored = AppDataManager.peekInstance().getUserSettings(true);
        assertTrue(stored.profileVersionCode > versionBefore);
        assertNotNull(stored.photoId);
        assertTrue(new File(stored.photoId).exists());

        // The screen ignores a tap within 1 s of the last one.
        Thread.sleep(1000);
        edit.findViewById(R.id.my_profile_edit_kexin_id_RelativeLayout).performClick();
        Intent share = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareCysaNoActivity.class.getName(), share.getComponent().getClassName());
        Robolectric.buildActivity(ShareCysaNoActivity.class, share).setup();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(String.valueOf(stored.kexinId), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
