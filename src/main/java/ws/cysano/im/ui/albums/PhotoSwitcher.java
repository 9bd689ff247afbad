/*
 * Runs a full-screen slideshow of album photos in an ImageSwitcher. onCreate reads the slideshow
 * settings and the intent extras, picks the transition animations, then starts a Timer. Each timer
 * task runs on a background thread, chooses the next index (in order, or at random without repeats
 * within a pass) and posts it to the handler as a message code. The handler runs on the main
 * thread, decodes the photo (decrypting it for entry types "1" and "3", reading a file for "2"),
 * shows it, and appends the bitmap to bitmapQueue, which the next tick trims. The timer thread and
 * the handler share currentIndex, playedIndices and bitmapQueue.
 */
package ws.cysano.im.ui.albums;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Acts as the ViewFactory for its own ImageSwitcher, so makeView supplies both views the switcher
 * alternates between.
 */
public class PhotoSwitcher extends BaseActivity implements ViewSwitcher.ViewFactory {
    private ImageSwitcher switcher;

    private Timer timer;

    private ArrayList<AlbumData> albumList;
    private ArrayList<VisibleAlbumData> visibleAlbumList;
    /**
     * Position within the current pass. In ordered mode it is the next albumList index to show; in
     * random mode it is the number of photos already shown in this pass.
     */
    private int currentIndex = 0;
    private int intervalMillis;
    private String effectType;
    private boolean randomPlay;//是否按随机顺序播放
    private String entryType;//隐藏相册还是可见相册
    private boolean loopPlay;
    /**
     * Indices already shown in the current random pass. A new random index is redrawn until it is
     * not in this list, and the list is cleared when a pass restarts.
     */
    private ArrayList<Integer> playedIndices = new ArrayList<Integer>();//把已播放的index，组装到这个数组中
    private int playedCount;
    private int screenWidth ;
    private int screenHeight;
    /**
     * Bitmaps handed to the switcher, oldest first; the timer task recycles the head whenever more
     * than one is queued.
     */
    private LinkedList<Bitmap> bitmapQueue = new LinkedList<Bitmap>();
    private boolean running = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_switcher_1);
        // Slide duration, transition, random and loop options come from the stored slideshow
        // settings, so they stay fixed for the life of this activity.
        SlideSettings settings = AppDataManager.getInstance(this).getSlideshowSettings();

        // Screen size in pixels serves both as the target size for decryption and as the width
        // that sets the sample size for file decoding.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        Logger.log("屏幕的宽度：", screenWidth+"");


        // durationIndex is taken as seconds, e.g. 3 gives a 3000 ms period. It must be at least 1,
        // because Timer.schedule rejects a period of 0 with an IllegalArgumentException.
        intervalMillis = settings.durationIndex * 1000;
        effectType = settings.transitionValue;
        randomPlay = settings.slideReverse;//是否按随机顺序播放
        loopPlay = settings.slideLoop;


        switcher = (ImageSwitcher) findViewById(R.id.switcher);
        switcher.setFactory(this);
        // Any transitionValue other than these three leaves the switcher without in/out
        // animations, so photos change instantly.
        if (effectType.equals("LeftRight")) {
            switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        } else if (effectType.equals("UpDown")) {
            switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
            switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
        } else if (effectType.equals("Alpha")) {
            switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
            switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
        }

        // entryType selects the source: "1" and "3" read encrypted photos named by albumList
        // titles, and "2" reads visibleAlbumList file paths.
        Bundle bundle = getIntent().getExtras();
        entryType = bundle.getString("entryType");
        albumList = bundle.getParcelableArrayList("albumList");

        // Ticks run on the Timer's own thread, so the task only picks an index and posts a
        // message; all view work happens in the handler.
        timer = new Timer("StartUpdateLocationTimer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // The head is the oldest bitmap shown. Recycling it once a newer one is queued
                // frees its pixels while the latest stays on screen; e.g. with [A, B] queued, A is
                // recycled and B remains.
                if(bitmapQueue.size() > 1){
                    bitmapQueue.poll().recycle();
                }

                // Ordered play sends code 6 with the current index on every tick and then
                // advances. Once currentIndex equals albumList.size() it sends code 7, whose
                // handler either restarts the pass or ends the activity depending on loopPlay.
                if (!randomPlay) {
                    if (!loopPlay) { //不随机不循环播放
                        Logger.log("play type:", "不随机不循环播放");
                        // Only entry types "1" and "3" are driven by the timer; for any other type
                        // a tick sends nothing.
                        if (entryType.equals("1") || entryType.equals("3")) {
                            // Example with 3 photos: ticks send indices 0, 1 and 2, then the
                            // fourth tick finds currentIndex == 3 and sends code 7.
                            if (currentIndex == albumList.size()) {
                                Message message = handler.obtainMessage();
                                message.what = 7;
                                handler.sendMessage(message);
                            } else {
                                Message message = handler.obtainMessage();
                                message.what = 6;
                                message.arg1 = currentIndex;
                                handler.sendMessage(message);
                                currentIndex++;
                            }
                        }
                    } else { //不随机循环播放
                        Logger.log("play type:", "不随机循环播放");
                        if (entryType.equals("1") || entryType.equals("3")) {
                            if (currentIndex == albumList.size()) {
                                Message message = handler.obtainMessage();
                                message.what = 7;
                                handler.sendMessage(message);
                            } else {
                                Message message = handler.obtainMessage();
                                message.what = 6;
                                message.arg1 = currentIndex;
                                handler.sendMessage(message);
                                currentIndex++;
                            }
                        }
                    }
                } else {
                    Logger.log("play type:", "随机播放");
                    // Random play draws, on each tick, an index not yet in playedIndices, sends it
                    // with code 6 and counts it in currentIndex. After albumList.size() ticks the
                    // pass is over.
                    if (entryType.equals("1") || entryType.equals("3")) {
                        if (currentIndex == 0) {
                            if (currentIndex <= albumList.size() - 1) {
                                int mod = albumList.size();
                                int index = 0;
                                Random random = new Random();
                                // Math.abs(nextInt()) % mod maps the draw onto 0..mod-1; e.g. with
                                // 5 photos a draw of 17 gives index 2.
                                index = Math.abs(random.nextInt()) % mod;
                                if (index < playedCount || playedIndices.contains(index)) {
                                    // Redraws until an unused index appears. This ends because,
                                    // while currentIndex is below mod, fewer than mod indices are
                                    // in playedIndices.
                                    while (index < playedCount || playedIndices.contains(index)) {
                                        random = new Random();
                                        index = Math.abs(random.nextInt()) % mod;
                                    }
                                }
                                // Recording the index before posting keeps later ticks of this
                                // pass from choosing it again.
                                playedIndices.add(index);
                                Message message = handler.obtainMessage();
                                message.what = 6;
                                message.arg1 = index;
                                handler.sendMessage(message);
                                currentIndex++;
                            } else if (currentIndex > albumList.size() - 1) {
                                if (!loopPlay) {
                                    Message message = handler.obtainMessage();
                                    message.what = 7;
                                    handler.sendMessage(message);
                                } else { //loop palying
                                    Message message = handler.obtainMessage();
                                    message.what = 9;
                                    handler.sendMessage(message);
                                }
                            }
                        } else {
                            if (currentIndex <= albumList.size() - 1) {
                                int mod = albumList.size();
                                int index = 0;
                                Random random = new Random();
                                index = Math.abs(random.nextInt()) % mod;
                                if (index < playedCount || playedIndices.contains(index)) {
                                    while (index < playedCount || playedIndices.contains(index)) {
                                        random = new Random();
                                        index = Math.abs(random.nextInt()) % mod;
                                    }
                                }

                                playedIndices.add(index);
                                Message message = handler.obtainMessage();
                                message.what = 6;
                                message.arg1 = index;
                                handler.sendMessage(message);
                                currentIndex++;

                            } else if (currentIndex > albumList.size() - 1) {
                                if (!loopPlay) {
                                    Message message = handler.obtainMessage();
                                    message.what = 7;
                                    handler.sendMessage(message);
                                } else { //loop palying
                                    Message message = handler.obtainMessage();
                                    message.what = 9;
                                    handler.sendMessage(message);
                                }
                            }
                        }

                    }

                }
            }
        };

        timer.schedule(task, 100, intervalMillis);

    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper. Every
     * message posted by the timer task is therefore handled on the UI thread, where the switcher
     * may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 6 and 1 show albumList[arg1]; 7 ends an ordered pass; 8 shows
            // visibleAlbumList[arg1]; 9 restarts a random pass. Other codes are ignored.
            switch (msg.what) {
                case 6:
                case 1:
                    String uidNamePath = albumList.get(msg.arg1).title;
                    LocalCrypto localCrypto = new LocalCrypto();
                    // Decryption uses the screen size as target dimensions and the current user's
                    // id. A null result skips the photo, so the switcher keeps the previous image
                    // and nothing is queued.
                    Bitmap bitmap = localCrypto.decryptPic(uidNamePath, screenHeight,screenWidth, AppDataManager.peekInstance().getCurrentUserId());

                    if (bitmap != null) {

                        if(bitmap.getWidth() >= screenWidth){
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            switcher.setLayoutParams(layoutParams);
                        }
                        else{
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            switcher.setLayoutParams(layoutParams);
                        }

                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        switcher.setImageDrawable(bitmapDrawable);
                        // The bitmap is queued only after it is on screen, so the next tick's
                        // recycle removes the bitmap shown before this one.
                        bitmapQueue.add(bitmap);



                    }
                    break;
                case 7:

                    // The timer sends code 7 with arg1 left unset, i.e. 0. A looping restart
                    // therefore shows the first photo at once and, if it decodes, sets
                    // currentIndex to 1 for the next tick.
                    if (loopPlay) {
                        currentIndex = 0;
                        playedCount = currentIndex;

                        if (entryType.equals("1") || entryType.equals("3")) {
                            String path = albumList.get(msg.arg1).title;
                            LocalCrypto cryptor = new LocalCrypto();
                            Bitmap result = cryptor.decryptPic(path, screenHeight,screenWidth,
                                    AppDataManager.peekInstance().getCurrentUserId());

                            if (result != null) {

                                if(result.getWidth() >= screenWidth){
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                    switcher.setLayoutParams(layoutParams);
                                }
                                else{
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                    switcher.setLayoutParams(layoutParams);
                                }

                                BitmapDrawable bitmapDrawable = new BitmapDrawable(result);
                                switcher.setImageDrawable(bitmapDrawable);
                                bitmapQueue.add(result);
                                currentIndex++;
                            }
                        } else if (entryType.equals("2")) {
                            String filePath = visibleAlbumList.get(0).path;
                            // 获取这个图片的宽和高
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true; // 设置成了true,不占用内存，只获取bitmap宽高
                            BitmapFactory.decodeFile(filePath, options); // 此时返回的bitmap为null

                            // This flag must be reset before the second decode, or that decode
                            // would again return no bitmap.
                            options.inJustDecodeBounds = false;
                            // 计算缩放比
                            int scale = (int) (options.outWidth / (float) screenWidth);
                            options.inSampleSize = scale <= 0 ? 1 : scale;
                            options.inPurgeable = true;
                            Bitmap result = BitmapFactory.decodeFile(filePath, options);

                            if(result != null){
                                if(result.getWidth() >= screenWidth){
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                    switcher.setLayoutParams(layoutParams);
                                }
                                else{
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                    switcher.setLayoutParams(layoutParams);
                                }


                                BitmapDrawable bitmapDrawable = new BitmapDrawable(result);
                                switcher.setImageDrawable(bitmapDrawable);
                                bitmapQueue.add(result);
                                currentIndex++;
                            }
                        }

                    } else {
                        // With looping off, stopping the timer first keeps further ticks from
                        // posting messages after finish().
                        timer.cancel();
                        playedIndices.clear();
                        finish();
                    }

                    break;
                case 8://show photo
                    // The timer task never sends this code. It decodes visibleAlbumList[arg1] the
                    // same way as the file branch of code 7.
                    String filePath = visibleAlbumList.get(msg.arg1).path;
                    // 获取这个图片的宽和高
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true; // 设置成了true,不占用内存，只获取bitmap宽高
                    BitmapFactory.decodeFile(filePath, options); // 此时返回的bitmap为null

                    options.inJustDecodeBounds = false;
                    // 计算缩放比
                    int scale = (int) (options.outWidth / (float) screenWidth);
                    options.inSampleSize = scale <= 0 ? 1 : scale;
                    options.inPurgeable = true;
                    Bitmap result = BitmapFactory.decodeFile(filePath, options);

                    if(result != null){
                        if(result.getWidth() >= screenWidth){
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            switcher.setLayoutParams(layoutParams);
                        }
                        else{
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            switcher.setLayoutParams(layoutParams);
                        }

                        BitmapDrawable bitmapDrawable = new BitmapDrawable(result);
                        switcher.setImageDrawable(bitmapDrawable);
                        bitmapQueue.add(result);
                    }

                    break;
                // Restarts a random pass. The counters and playedIndices are cleared, one photo is
                // drawn and shown at once, and currentIndex ends at 1 so the next tick picks the
                // second photo of the new pass.
                case 9:
                    currentIndex = 0;
                    playedCount = currentIndex;
                    playedIndices.clear();

                    // The modulus is the size of the list for the current entry type.
                    int mod = 0;
                    if (entryType.equals("1") || entryType.equals("3")) {
                        mod = albumList.size();
                    } else if (entryType.equals("2")) {
                        mod = visibleAlbumList.size();
                    }
                    int index = 0;
                    Random random = new Random();
                    index = Math.abs(random.nextInt()) % mod;
                    if (index < playedCount || playedIndices.contains(index)) {
                        while (index < playedCount || playedIndices.contains(index)) {
                            random = new Random();
                            index = Math.abs(random.nextInt()) % mod;
                        }
                    }
                    playedIndices.add(index);//把重复的值添加到这个list中
                    if (entryType.equals("1") || entryType.equals("3")) {
                        String path = albumList.get(index).title;
                        LocalCrypto cryptor = new LocalCrypto();
                        Bitmap decoded = cryptor.decryptPic(path, screenHeight,screenWidth,
                                AppDataManager.peekInstance().getCurrentUserId());

                        if (decoded != null) {

                            if(decoded.getWidth() >= screenWidth){
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                switcher.setLayoutParams(layoutParams);
                            }
                            else{
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                switcher.setLayoutParams(layoutParams);
                            }

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(decoded);
                            switcher.setImageDrawable(bitmapDrawable);
                            bitmapQueue.add(decoded);

                        }
                    } else if (entryType.equals("2")) {
                        String filePath2 = visibleAlbumList.get(index).path;
                        // 获取这个图片的宽和高
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inJustDecodeBounds = true; // 设置成了true,不占用内存，只获取bitmap宽高
                        BitmapFactory.decodeFile(filePath2, options2); // 此时返回的bitmap为null

                        options2.inJustDecodeBounds = false;
                        // 计算缩放比
                        int scale2 = (int) (options2.outWidth / (float) screenWidth);
                        options2.inSampleSize = scale2 <= 0 ? 1 : scale2;
                        options2.inPurgeable = true;
                        Bitmap result2 = BitmapFactory.decodeFile(filePath2, options2);

                        if(result2 != null){

                            if(result2.getWidth() >= screenWidth){
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                switcher.setLayoutParams(layoutParams);
                            }
                            else{
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                                switcher.setLayoutParams(layoutParams);
                            }


                            BitmapDrawable bitmapDrawable2 = new BitmapDrawable(result2);
                            switcher.setImageDrawable(bitmapDrawable2);
                            bitmapQueue.add(result2);
                        }

                    }

                    // Advanced even when decoding fails, so a photo that cannot be read still uses
                    // up its slot in the pass.
                    currentIndex++;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling the timer stops further ticks, so no new message is posted to the handler
        // once the activity finishes.
        timer.cancel();
        playedIndices.clear();

        finish();
    }

    @Override
    protected void onDestroy() {
        if(bitmapQueue.size() > 0){
            bitmapQueue.clear();
            bitmapQueue = null;
        }

        // Cancelling here also covers exits other than the back key, so the timer thread stops
        // posting to this activity once it is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return i;
    }
}
