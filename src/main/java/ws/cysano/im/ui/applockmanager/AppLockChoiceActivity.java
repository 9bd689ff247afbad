/*
 * Shows a chooser with three picture and three color lock-screen styles, plus special code and
 * body options, and opens AppLockScreenActivity with the chosen style. The views are looked up in
 * onCreate and their thumbnails are decoded on the first onResume, so findViews must run first.
 * Each click sends an int "screentype" together with every extra of the intent that launched this
 * screen, and waits for a result under request code 1. A result code of 1 from the lock screen
 * also closes this chooser, and the back button closes it with RESULT_OK.
 */
package ws.cysano.im.ui.applockmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class AppLockChoiceActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Thumbnails for the three picture styles, filled by loadCenteredBitmap.
     */
    ImageView picture1View;
    ImageView picture2View;
    ImageView picture3View;
    /**
     * Thumbnails for the three color styles, filled by loadTopSquareBitmap.
     */
    ImageView color1View;
    ImageView color2View;
    ImageView color3View;

    /**
     * Set on the first onResume so the six bitmaps are decoded once per instance, not again on
     * each return to this screen, such as coming back from the lock screen.
     */
    boolean imagesLoaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_choice);
        
        
        // Must run before onResume reads these fields, or they would still be null there.
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imagesLoaded == false) {
            imagesLoaded = true;
            picture1View.setImageBitmap(loadCenteredBitmap(R.drawable.applock_pic1));
            picture2View.setImageBitmap(loadCenteredBitmap(R.drawable.applock_pic2));
            picture3View.setImageBitmap(loadCenteredBitmap(R.drawable.applock_pic3));
            
            color1View.setImageBitmap(loadTopSquareBitmap(R.drawable.applock_color1));
            color2View.setImageBitmap(loadTopSquareBitmap(R.drawable.applock_color2));
            color3View.setImageBitmap(loadTopSquareBitmap(R.drawable.applock_color3));
            
        }
    }

    private void findViews() {
        picture1View = (ImageView) findViewById(R.id.applock_choice_picture1);
        picture2View = (ImageView) findViewById(R.id.applock_choice_picture2);
        picture3View = (ImageView) findViewById(R.id.applock_choice_picture3);
        
        color1View = (ImageView) findViewById(R.id.applock_choice_color1);
        color2View = (ImageView) findViewById(R.id.applock_choice_color2);
        color3View = (ImageView) findViewById(R.id.applock_choice_color3);
        
    }

    // Crops the bitmap to a square taken from its vertical center.
    public Bitmap loadCenteredBitmap(int resId) {
        // The third argument differs from the one in loadTopSquareBitmap, and the size of the
        // loaded bitmap depends on AppLockManager.loadBitmap.
        Bitmap tmp = AppLockManager.loadBitmap(this, resId, 5);
        final int w = tmp.getWidth();
        final int h = tmp.getHeight();
        // Offset that centers a width-sized square vertically: for a 100×160 bitmap it is 30, so
        // rows 30 to 129 are kept.
        int x = (h - w) / 2;

        // A landscape image gives a negative offset, e.g. -30 for 160×100, which is clamped to 0.
        // With size 100 the whole 160×100 bitmap is then returned, not a square.
        if (x < 0) {
            x = 0;
        }

        int size = h > w ? w : h;
        return Bitmap.createBitmap(tmp, 0, x, w, size);
    }

    // Crops the bitmap to a square taken from its top.
    public Bitmap loadTopSquareBitmap(int resId) {
        Bitmap tmp = AppLockManager.loadBitmap(this, resId, 3);
        final int w = tmp.getWidth();
        final int h = tmp.getHeight();

        // Height is capped at the width, so a 100×160 bitmap keeps rows 0 to 99. A wider image is
        // returned whole.
        int size = h > w ? w : h;
        return Bitmap.createBitmap(tmp, 0, 0, w, size);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 closes this screen, whatever the request code. RESULT_OK (-1) or a
        // cancel (0) leaves the chooser open for another pick.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The branches below differ only in the screentype constant, so keep them in step when
        // changing how the lock screen is started.
        switch(v.getId()){
        case R.id.applock_choice_picture1:
            Intent intent = new Intent();
            intent.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("screentype", AppLockScreenActivity.TYPE_PIC_1);
            intent.putExtras(bundle);
            // Copies all extras of the launching intent after screentype. Intent.putExtras
            // replaces matching keys, so a "screentype" in the incoming extras would take the
            // place of the chosen one.
            intent.putExtras(getIntent());
            this.startActivityForResult(intent, 1);
            break;
        case R.id.applock_choice_picture2:
            Intent intent2 = new Intent();
            intent2.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle2 = new Bundle();
            bundle2.putInt("screentype", AppLockScreenActivity.TYPE_PIC_2);
            intent2.putExtras(bundle2);
            intent2.putExtras(getIntent());
            this.startActivityForResult(intent2, 1);
            break;
        case R.id.applock_choice_picture3:
            Intent intent3 = new Intent();
            intent3.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle3 = new Bundle();
            bundle3.putInt("screentype", AppLockScreenActivity.TYPE_PIC_3);
            intent3.putExtras(bundle3);
            intent3.putExtras(getIntent());
            this.startActivityForResult(intent3, 1);
            break;
        case R.id.applock_choice_color1:
            Intent intent4 = new Intent();
            intent4.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle4 = new Bundle();
            bundle4.putInt("screentype", AppLockScreenActivity.TYPE_COLOR_1);
            intent4.putExtras(bundle4);
            intent4.putExtras(getIntent());
            this.startActivityForResult(intent4, 1);
            break;
        case R.id.applock_choice_color2:
            Intent intent5 = new Intent();
            intent5.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle5 = new Bundle();
            bundle5.putInt("screentype", AppLockScreenActivity.TYPE_COLOR_2);
            intent5.putExtras(bundle5);
            intent5.putExtras(getIntent());
            this.startActivityForResult(intent5, 1);
            break;
        case R.id.applock_choice_color3:
            Intent intent6 = new Intent();
            intent6.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle6 = new Bundle();
            bundle6.putInt("screentype", AppLockScreenActivity.TYPE_COLOR_3);
            intent6.putExtras(bundle6);
            intent6.putExtras(getIntent());
            this.startActivityForResult(intent6, 1);
            break;
        case R.id.applock_choice_special_code_img:
            Intent intent7 = new Intent();
            intent7.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle7 = new Bundle();
            bundle7.putInt("screentype", AppLockScreenActivity.TYPE_CODE_BLACK);
            intent7.putExtras(bundle7);
            intent7.putExtras(getIntent());
            this.startActivityForResult(intent7, 1);
            break;
        case R.id.applock_choice_special_body_img:
            Intent intent8 = new Intent();
            intent8.setClass(AppLockChoiceActivity.this, AppLockScreenActivity.class);
            Bundle bundle8 = new Bundle();
            bundle8.putInt("screentype", AppLockScreenActivity.TYPE_BODY_WHITE);
            intent8.putExtras(bundle8);
            intent8.putExtras(getIntent());
            this.startActivityForResult(intent8, 1);
            break;
        case R.id.applock_choice_back_btn:
            // Returns RESULT_OK with an empty intent, so the caller gets no extras from this path.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            break;
        }
    }
}
