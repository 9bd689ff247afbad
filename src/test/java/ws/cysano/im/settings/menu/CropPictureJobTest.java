package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.privatecall.R;

/**
 * Crop a picture: the profile editor hands a photo to the crop screen; "done" returns the clipped
 * square as a 140-pixel JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class CropPictureJobTest {
    private Context context;

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void clippedPictureComesBackAsJpeg() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, CropPictureActivity.class)
                .putExtra("headPath", photo.getPath()).putExtra("come", "MyProfileEditActivity");
        CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();

        SettingsTestSupport.tap(crop, R.id.crop_sure_btn);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        byte[] jpeg = shadowOf(crop).getResultIntent().getByteArrayExtra("bitmap");
        assertNotNull(jpeg);
        Bitmap clipped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(140, clipped.getWidth());
        assertEquals(140, clipped.getHeight());
    }
}
