/*
 * Lets the user pick a chat background and previews it. The current choice comes either from an
 * incoming "bgPath" extra or, when that extra is absent, from the current user's chat settings
 * record. In the first case (return mode) each new choice is handed back to the caller through
 * setResult; in the second it is written to the record. Clicks open a preset chooser, a normal or
 * private album list, or the system camera, and their results arrive in onActivityResult. After a
 * stop, onResume flags a refresh and onWindowFocusChanged redraws the preview, either from a
 * bundled drawable or by decoding a file on a background task through decodeSampledBitmap.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.privatecall.R;

public class ChatBgSetActivity extends BaseActivity implements View.OnClickListener {

    private Button backButton;

    private RelativeLayout defaultLayout;
    private RelativeLayout albumsLayout;
    private RelativeLayout privateAlbumsLayout;
    private RelativeLayout takePhotoLayout;

    private RecyclingImageView backgroundImage;

    private ImageView deleteButtonView;

    // 返回后需要刷新界面
    private boolean needsBackgroundRefresh = false;
    // 界面处在stop状态
    private boolean isStopped = true;

    /**
     * Null means settings-record mode; non-null means return mode, where selections are passed
     * back as the activity result instead of being stored.
     */
    private String bgPath = null;

    /**
     * Paths returned when the camera is launched; onActivityResult reads them to save the captured
     * photo and record where it went.
     */
    private MsgFilePaths pendingPhoto = null;
    /**
     * Matched in onActivityResult to tell the camera result apart from the chooser results, which
     * use request code 1.
     */
    private final int REQUEST_CODE_TAKE_PHOTO = 0xffee;
    /**
     * Filled by initScreenSize regardless of orientation, e.g. a display reporting 1920x1080 in
     * landscape still gives short side 1080 and long side 1920; both are passed to the photo save.
     */
    private int screenShortSide = 0;
    private int screenLongSide = 0;


    /**
     * Orders the display's width and height so the short side gets the smaller one; equal values
     * go through the else branch and give the same number to both.
     */
    private void initScreenSize() {
        WindowManager windowManager = getWindowManager();
        Display d = windowManager.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        if (height < width) {
            screenShortSide = height;
            screenLongSide = width;
        } else {
            screenShortSide = width;
            screenLongSide = height;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_bg_set);
        initViews();

        Intent intent = getIntent();
        
        if(intent != null ) {
            bgPath = intent.getStringExtra("bgPath");
        }else {
            bgPath = null;
        }
        

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStopped) {
            needsBackgroundRefresh = true;
            isStopped = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (needsBackgroundRefresh) {
            // 先回收图片
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            String path;
            // Return mode shows bgPath; otherwise the stored record's title is used, falling back
            // to the default drawable name when there is no record or no title.
            if (bgPath == null) {
                RecordInfo info = ChatPersonalSetDao.getChatPersonalSet(this,
                        AppDataManager.peekInstance().getCurrentUserId());
                if (info == null || info.title == null) {
                    path = "R.drawable.chat_background_01";
                } else {
                    path = info.title;
                }
            } else {
                path = bgPath;
            }

            try {
                boolean isFind = false;
                // The default drawable is set directly and the delete button hidden; the return
                // skips the delete-button wiring further down.
                if (path.equalsIgnoreCase("R.drawable.chat_background_01")) {
                    backgroundImage.setBackgroundResource(R.drawable.chat_background_01);
                    deleteButtonView.setVisibility(View.GONE);
                    return;
                }
                // i runs from 2 to 6, so names chat_background_02 to _06 are resolved by
                // BitmapUtils.setViewBackground with _01 as the fallback, e.g.
                // "R.drawable.chat_background_04" matches at i = 4.
                for (int i = 2; i < 7; i++) {
                    if (path.equalsIgnoreCase("R.drawable.chat_background_0" + i)) {
                        BitmapUtils.setViewBackground(backgroundImage, path,
                                R.drawable.chat_background_01);
                        isFind = true;
                        break;
                    }
                }
                if (path.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    backgroundImage.setBackgroundResource(R.drawable.chat_background_07);
                    deleteButtonView.setVisibility(View.VISIBLE);
                    isFind = true;
                }

                // Any string that matched no preset name is treated as a file path and decoded off
                // the main thread; the task holds the view only through a weak reference.
                if (!isFind)
                    new BitmapLoadTask(backgroundImage).execute(new String[] { path });
               
            } catch (Throwable e) {
                // A failure while setting or starting the load leaves the cleared preview and
                // still falls through to the delete-button logic below.
                e.printStackTrace();
                
            }
            // Any non-default background gets a visible delete button whose click restores the
            // default: in return mode it passes the default name back as the result, otherwise it
            // resets the stored record.
            if (!path.equalsIgnoreCase("R.drawable.chat_background_01")) {
              
                deleteButtonView.setVisibility(View.VISIBLE);
                deleteButtonView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        backgroundImage.setImageDrawable(null);
                        backgroundImage.setBackgroundResource(R.drawable.chat_background_01);
                        deleteButtonView.setVisibility(View.GONE);
                        if (bgPath != null) {
                            bgPath = "R.drawable.chat_background_01";
                            Intent sendIntent = new Intent();
                            sendIntent.putExtra("bgPath", bgPath);
                           
                            ChatBgSetActivity.this.setResult(Activity.RESULT_OK, sendIntent);
                        } else {

                            ChatPersonalSetDao.resetBackground(ChatBgSetActivity.this,
                                    AppDataManager.peekInstance().getCurrentUserId());
                        }
                    }
                });
            } else {
                deleteButtonView.setVisibility(View.GONE);
            }

            needsBackgroundRefresh = false;
        }
    }

    /**
     * initScreenSize runs here, inside onCreate, so both sides are known before any camera result
     * arrives; the delete button starts hidden until the first redraw decides.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.appearance_chat_back_btn);
        backButton.setOnClickListener(this);
        initScreenSize();
        defaultLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_default_relativelayout);
        defaultLayout.setOnClickListener(this);

        albumsLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_albums_relativelayout);
        albumsLayout.setOnClickListener(this);
        privateAlbumsLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_privatealbums_relativelayout);
        privateAlbumsLayout.setOnClickListener(this);
        takePhotoLayout = (RelativeLayout) findViewById(R.id.appear_take_photo_relativelayout);
        takePhotoLayout.setOnClickListener(this);
        backgroundImage = (RecyclingImageView) findViewById(R.id.appear_screen_chat_bg);

        deleteButtonView = (ImageView) findViewById(R.id.chat_bg_DelPic);

        deleteButtonView.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // prevent double click
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
        case R.id.appearance_chat_back_btn:
            finish();
            break;
        case R.id.appear_chat_choose_default_relativelayout:
            Intent defaultChooseIntent = new Intent();
            Bundle defBundle = new Bundle();
            defBundle.putBoolean("isChatBg", true);
            defaultChooseIntent.setClass(this, RecommandPhotoActivity.class);
            defaultChooseIntent.putExtras(defBundle);
            if (bgPath == null) {
                startActivity(defaultChooseIntent);
            } else {

                defaultChooseIntent.putExtra("bgPath", bgPath);
                startActivityForResult(defaultChooseIntent, 1);
            }
            break;
        case R.id.appear_chat_choose_albums_relativelayout:
            Intent albumsIntent = new Intent();
            Bundle bundle = new Bundle();
            // type 1表示从普通相册进入;type 2表示从私密相册进入
            bundle.putInt("albumtype", 1);
            bundle.putBoolean("isChatBg", true);
            albumsIntent.setClass(this, VisibleAlbumListActivity.class);
            albumsIntent.putExtras(bundle);
            if (bgPath == null) {
                startActivity(albumsIntent);
            } else {
                albumsIntent.putExtra("isSinglePath", true);
                startActivityForResult(albumsIntent, 1);
            }
            break;
        case R.id.appear_chat_choose_privatealbums_relativelayout:
            // In this package variant without a premium purchase, a tip dialog is shown instead of
            // opening the private album list.
            if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                MasterPasswordDialogs.showPremiumFeatureTip(this);

            } else {
                Intent privateAlbumsIntent = new Intent();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("albumtype", 2);
                bundle1.putBoolean("isChatBg", true);
                privateAlbumsIntent.setClass(this, VisibleAlbumListActivity.class);
                privateAlbumsIntent.putExtras(bundle1);
                if (bgPath == null) {
                    startActivity(privateAlbumsIntent);
                } else {
                    privateAlbumsIntent.putExtra("isSinglePath", true);
                    startActivityForResult(privateAlbumsIntent, 1);
                }
            }
            break;
        case R.id.appear_take_photo_relativelayout:
            // Cleared while the system camera is in front. It is set back to true when the camera
            // returns, whatever the result.
            ScreenLockouter.lockInBackground = false;
            pendingPhoto = PhotoUtil.callSystemCameraForBackground(this, REQUEST_CODE_TAKE_PHOTO);

            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && RESULT_OK == resultCode) {
            bgPath = data.getStringExtra("bgPath");
            if (bgPath != null) {
                setResult(Activity.RESULT_OK, data);
            }

          
        }
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            ScreenLockouter.lockInBackground = true;
            if (resultCode == RESULT_CANCELED) {
                return;
            } else if (resultCode == RESULT_OK) { // 照相

                if (pendingPhoto == null || pendingPhoto == null) {
                    return;
                }
                ScreenLockouter.lockInBackground = true;
                PhotoUtil.saveChatBackgroundPhoto(ChatBgSetActivity.this, screenLongSide,
                        screenShortSide, AppDataManager.peekInstance().getCurrentUserId(),
                        pendingPhoto, true);

                // In settings mode the old background file is deleted when the record's title
                // names an existing file, then the record points at the new photo with total reset
                // to 0.
                if (bgPath == null) {
                    RecordInfo info = ChatPersonalSetDao.getChatPersonalSet(this,
                            AppDataManager.peekInstance().getCurrentUserId());
                    if (info.title != null && new File(info.title).exists()) {
                        FileUtil.deleteFile(new File(info.title));
                    }
                    info.total = 0;
                    info.title = pendingPhoto.stickerTempDirPath;
                    ChatPersonalSetDao.updateChatPersonalSet(info, this);

                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra("bgPath", pendingPhoto.stickerTempDirPath);
                    this.setResult(Activity.RESULT_OK, sendIntent);
                    // In return mode bgPath takes the new photo, so the reload shows it.
                    bgPath = pendingPhoto.stickerTempDirPath;
                }
            }

        }
    }

    /**
     * A raw AsyncTask, so doInBackground receives Object[] and casts it to String[]; this works
     * because execute is given a String[]. Decoding runs in the background and showBitmap runs on
     * the main thread from onPostExecute.
     */
    class BitmapLoadTask extends AsyncTask {
        private final WeakReference<ImageView> imageViewRef;

        @Override
        protected void onPostExecute(Object b) {
            showBitmap((Bitmap) b);
        }

        // 载入bitmap
        protected Bitmap loadBitmap(String... params) {
            lastPath = params[0];

            return decodeSampledBitmap(lastPath);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return loadBitmap((String[]) params);
        }

        String lastPath;

        public BitmapLoadTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        // 显示bitmap
        protected void showBitmap(Bitmap data) {
            // A null bitmap from a failed decode, or a view that has already been collected,
            // leaves the preview empty.
            if (imageViewRef != null && data != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {

                    imageView.setImageBitmap(data);
                }

            }
        }
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions and
     * yields no bitmap; the second decodes at the sample size from calculateFillSampleSize against
     * the view size, clamped to at least 1, in RGB_565. For example, a result of 4 turns a
     * 4000x3000 file into 1000x750, while a result of 0 decodes at full size. A missing file
     * returns null.
     */
    public Bitmap decodeSampledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(imagePath), null, options);
            File file = new File(imagePath);
            BitmapUtil.readExifRotation(imagePath);
            options.inJustDecodeBounds = false;

            int sampleSize = BitmapUtil.calculateFillSampleSize(options.outWidth,
                    options.outHeight, backgroundImage.getWidth(), backgroundImage.getHeight());

            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;

            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            bitmap = null;
        }

        if (bitmap == null)
            return null;
        else
            return bitmap;
    }
}
