/*
 * Shows album items full screen: it swipes through photos and videos in a ViewPager, decrypts a
 * video to a temporary path before playing it, and runs a timed slideshow in an ImageSwitcher.
 * initData picks the item list and the button bar from the intent's entryType ("1", "4" or "3").
 * The click handler, the dialog listeners and onActivityResult act on the pager's current item,
 * and call removeCurrentItem when that item leaves the list. The slideshow Timer thread chooses
 * indexes, recycles old bitmaps and posts messages, while the handler decrypts and shows each
 * picture on the main thread. The two threads share currentPosition, lastPlayedIndex,
 * playedIndexes and bitmapCache.
 */
package ws.cysano.im.ui.albums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.albums.photoview.ImagePagerAdapter;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.action.MessageDeleteHelper;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Implements ViewFactory so the ImageSwitcher can build its child views through makeView, and
 * OnClickListener so one onClick serves every button, the video overlay and the switcher itself.
 */
public class SinglePhotoActivity1 extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {

    /**
     * Chooses the mode for the whole screen: "1" and "4" load album records of those types, each
     * with its own button bar, and "3" loads chat media of type 2 (received) or type 5 (sent).
     * Many handlers call equals on it directly, so it must be non-null once initData has run.
     */
    public String entryType;
    /**
     * Items that the pager, the slideshow and the buttons index into. Pager positions map straight
     * onto this list, so removals go through removeCurrentItem to keep the adapter in step.
     */
    public ArrayList<AlbumData> albumDataList;
    /**
     * Window size read from DisplayMetrics and kept public; the slideshow and the pager adapter
     * use screenWidth and screenHeight instead.
     */
    public int displayWidth;
    public int displayHeight;
    public String albumName;
    public TextView nameTextView;
    /**
     * When true, showOrHideControls fades out the top and bottom bars after a delay; when false it
     * leaves them shown.
     */
    public boolean autoHide = true;
    private String albumId;
    private ImageView photoImageView;
    private Button playButton;

    /**
     * Passed to the pager adapter, and used as the target size when the slideshow decrypts each
     * picture.
     */
    private int screenWidth;
    private int screenHeight;
    private CMViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    private KexinApp app3;
    private AppDataManager userSession;
    private MenuListDialog applySaveDialog;
    private MenuListDialog moveDialog;
    private LoadingDialog progressDialog;
    private ScanSdFilesReceiver sdFilesReceiver = null;
    private String chatId;

    // use for slideshow
    private ImageSwitcher imageSwitcher;
    /**
     * Index in albumDataList of the item being acted on. The click handlers refresh it from the
     * pager. During a slideshow the timer thread moves it forward, and it can reach
     * albumDataList.size() as an end-of-list marker.
     */
    private int currentPosition;
    /**
     * Milliseconds between slideshow ticks, taken from the saved slideshow settings.
     */
    private int slideInterval;
    private Timer slideshowTimer;
    private String animationType;
    /**
     * Set from the settings' slideReverse flag. When true, the timer picks indexes at random
     * without repeats instead of stepping through the list.
     */
    private boolean randomPlay;
    /**
     * Whether a slideshow starts over after the last item instead of stopping.
     */
    private boolean loopPlay;
    /**
     * Bitmaps decrypted for the slideshow, oldest first. Each timer tick recycles the oldest one
     * once more than one is held, so about two stay alive at a time. They are dropped when the
     * slideshow stops and recycled in onDestroy.
     */
    private LinkedList<Bitmap> bitmapCache = new LinkedList<Bitmap>();
    private boolean slideshowRunning = false;
    /**
     * Indexes already shown in random mode; its size reaching the list size marks one full pass.
     */
    private ArrayList<Integer> playedIndexes = new ArrayList<Integer>();
    /**
     * Index where a sequential slideshow began. Together with playEnd it decides whether the run
     * goes straight to the end of the list or wraps around to the item before the start.
     */
    private int playStart;
    /**
     * Last index of a sequential run: the item just before playStart, or the list's last index
     * when playStart is 0.
     */
    private int playEnd;
    /**
     * Index of the slide last handed to the handler, used to put the pager back on that item when
     * the slideshow stops. It can equal albumDataList.size() after the end marker, and the stop
     * paths step it back by one.
     */
    private int lastPlayedIndex;

    private LinearLayout hiddenLinearLayout;
    private LinearLayout videoLinearLayout;
    private RelativeLayout receiveLinearLayout;
    private RelativeLayout topLayout;
    private RelativeLayout middleLayout;
    private RelativeLayout bottomLayout;
    private Button returnButton;
    private Button moveButton;
    private Button deleteButton;
    private Button shareButton;
    private Button videoShareButton;
    private Button videoMoveButton;
    private Button videoDeleteButton;
    private Button receiveDeleteButton;
    private Button receiveForwardButton;
    private Button receivePlayButton;
    private Button receiveSaveButton;

    /**
     * True when the chat media shown were received. It selects the type-2 or type-5 query and
     * decides which save button text showPage offers.
     */
    private boolean isReceive = false;
    private int currentIndex = -1;// A field to record current selected pic
    // postion - when click button like
    // sharebutton or mvbutton,this can be the
    // correct position

    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        // Reacts to an apply-save result: the item whose dateAdded matches the msgId extra is
        // reloaded from AlbumDataDao, so its new state drives the buttons, and then the current
        // page is redrawn. A missing msgId extra reads as -1. With no match nothing is replaced,
        // but the page is still redrawn.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.ACTION_APPLY_SAVE_RESULT.equals(intent.getAction())) {
                long msgId = intent.getExtras().getLong("msgId", -1);
                for (int i = 0; i < albumDataList.size(); i++) {
                    if (msgId == albumDataList.get(i).dateAdded) {
                        // For these items dateAdded holds the chat message id, which is why it is
                        // compared with msgId and used for the lookup.
                        AlbumData album = AlbumDataDao.queryAlbumByMsgId(msgId, context);
                        albumDataList.set(i, album);
                        break;
                    }
                }
                // The pager's own current item is redrawn, not the replaced index, so the counter
                // and buttons match what is on screen.
                currentPosition = viewPager.getCurrentItem();
                showPage(currentPosition);
            }
        }
    };

    /**
     * Registered only for entry type "3". onDestroy unregisters it under the same check, so the
     * two must stay paired.
     */
    private void registerMsgReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_APPLY_SAVE_RESULT);
        registerReceiver(msgReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android only accepts window feature requests
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newsinglephoto);

        app3 = (KexinApp) this.getApplicationContext();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
        // Created once here and reused by the video decrypt path in onClick, which shows it, and
        // by handler case 12, which dismisses it.
        progressDialog = new LoadingDialog(this);

        // findView
        hiddenLinearLayout = (LinearLayout) findViewById(R.id.singlephoto_hidden_linearlayout);
        videoLinearLayout = (LinearLayout) findViewById(R.id.singlephoto_video_linearlayout);
        receiveLinearLayout = (RelativeLayout) findViewById(R.id.singlephoto_receive_linearlayout);
        topLayout = (RelativeLayout) findViewById(R.id.singlephoto_top_relativelayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.singlephoto_below_relativelayout);
        middleLayout = (RelativeLayout) findViewById(R.id.singlephoto_middle_relativelayout);
        middleLayout.setBackgroundResource(R.color.black);

        // findView topLayout - common
        returnButton = (Button) findViewById(R.id.singlephoto_return_btn);
        returnButton.setOnClickListener(this);
        nameTextView = (TextView) findViewById(R.id.singlephoto_name_textview);

        // findView hiddenLinearLayout
        moveButton = (Button) findViewById(R.id.singlephoto_move_btn);
        moveButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.singlephoto_share_btn);
        shareButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.singlephoto_delete_btn);
        deleteButton.setOnClickListener(this);
        playButton = (Button) findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);

        // findView videoLinearLayout
        videoShareButton = (Button) findViewById(R.id.singlephoto_video_share_btn);
        videoShareButton.setOnClickListener(this);
        videoMoveButton = (Button) findViewById(R.id.singlephoto_video_move_btn);
        videoMoveButton.setOnClickListener(this);
        videoDeleteButton = (Button) findViewById(R.id.singlephoto_video_delete_btn);
        videoDeleteButton.setOnClickListener(this);

        // findView bottomLayout
        receiveDeleteButton = (Button) findViewById(R.id.singlephoto_receive_delete_btn);
        receiveDeleteButton.setOnClickListener(this);
        receiveForwardButton = (Button) findViewById(R.id.singlephoto_receive_forward_btn);
        receiveForwardButton.setOnClickListener(this);
        // The forward button starts hidden; showPage shows it for each item as needed.
        receiveForwardButton.setVisibility(View.GONE);
        receivePlayButton = (Button) findViewById(R.id.receive_play_btn);
        receivePlayButton.setOnClickListener(this);
        receiveSaveButton = (Button) findViewById(R.id.singlephoto_receive_save_button);
        receiveSaveButton.setOnClickListener(this);

        // findView middleLayout
        photoImageView = (ImageView) findViewById(R.id.singlephoto_photo_imgeview);
        photoImageView.setOnClickListener(this);
        imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        imageSwitcher.setOnClickListener(this);
        imageSwitcher.setFactory(this);

        // use for slideshow
        userSession = AppDataManager.getInstance(this);
        SlideSettings settings = userSession.getSlideshowSettings();
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // durationIndex is taken as seconds, so for example 3 gives a 3000 ms tick.
        slideInterval = (settings.durationIndex) * 1000;
        animationType = settings.transitionValue;
        randomPlay = settings.slideReverse;
        loopPlay = settings.slideLoop;
        HandlerManager.register(140, handler);
        // Any other transitionValue leaves the switcher without in and out animations, so slides
        // swap instantly.
        if (animationType.equals("LeftRight")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        } else if (animationType.equals("UpDown")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
        } else if (animationType.equals("Alpha")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
        }

        viewPager = (CMViewPager) findViewById(R.id.horizontalpager);
        // initData must run before showOrHideControls and setPageListener, because it fills
        // albumDataList and creates pagerAdapter, which the page listener uses.
        initData();
        showOrHideControls();
        setPageListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Share is re-enabled each time the screen returns to the foreground.
        shareButton.setClickable(true);
        shareButton.setEnabled(true);
        // When lockFlag is set on resume, MainActivity is opened with "valut" set to true, and the
        // flag is cleared so the hand-off happens once per setting.
        if (lockFlag) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("valut", true);
            startActivity(intent);
            lockFlag = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than Back return false without reaching super.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // use for slideshow
            if (slideshowRunning) {
                slideshowTimer.cancel();
                playedIndexes.clear();
                if (entryType.equals("1") || entryType.equals("3")) {

                    // The index of slideshow may be out range of viewpager
                    if (this.lastPlayedIndex == this.albumDataList.size()) {
                        this.lastPlayedIndex = this.lastPlayedIndex - 1;
                    }

                    currentData = albumDataList.get(lastPlayedIndex);
                    viewPager.setCurrentItem(lastPlayedIndex);
                }

                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                imageSwitcher.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                // Cached bitmaps are only removed from the list here; they are not recycled.
                if (bitmapCache.size() > 0) {
                    bitmapCache.clear();
                }
                slideshowRunning = false;
                for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                    imageSwitcher.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        return flag;
    }

    /**
     * Refreshes the counter and the per-item controls for a position. The video overlay shows only
     * for order 1 items. Forward shows for other items only in state 3, and always for sent chat
     * media. In entry type "3" it also marks the chat message as read and picks the save button's
     * text from the item's state.
     */
    public void showPage(int currentPosition) {
        // A field to record current select&read correct
        this.currentIndex = currentPosition;

        // The counter is 1-based: position 0 of 7 items reads "1/7".
        nameTextView.setText((currentPosition + 1) + "/" + albumDataList.size());

        if (albumDataList.get(currentPosition).order == 1) {
            photoImageView.setVisibility(View.VISIBLE);
            receiveForwardButton.setVisibility(View.GONE);
        } else {
            photoImageView.setVisibility(View.GONE);
            if (albumDataList.get(currentPosition).state == 3) {
                receiveForwardButton.setVisibility(View.VISIBLE);
            } else {
                receiveForwardButton.setVisibility(View.GONE);
            }
        }
        // Sent chat media (entry "3" with isReceive false) always offer forwarding, which
        // overrides the choice made above.
        if (entryType.equals("3") && !isReceive) {
            receiveForwardButton.setVisibility(View.VISIBLE);
        }
        // currentData follows the pager's current item, which may differ from the position passed
        // in.
        currentData = albumDataList.get(viewPager.getCurrentItem());
        if (entryType.equals("3")) {
            // handle unread
            ChatGroupMessage msg = ChatGroupMessageTableOperation.findByMsgId(this, currentData.dateAdded, AppDataManager.peekInstance().getCurrentUserId());
            // Only messages still found in the chat table go through the unread handling; a
            // missing row is skipped.
            if (msg != null) {// in the database
                GroupMessageHelper.handleUnread(msg, this);
            }

            // Save shows for states 3 and 4 and for anything this user sent. Apply-save shows for
            // states 1 and 2. Any other state hides the button. onClick tells the two modes apart
            // by comparing the button's text.
            if ((currentData.state == 3 || currentData.state == 4) || !isReceive) {
                // 自己转发的也可以保存
                receiveSaveButton.setVisibility(View.VISIBLE);
                receiveSaveButton.setText(R.string.save);
            } else if (currentData.state == 1 || currentData.state == 2) {
                receiveSaveButton.setVisibility(View.VISIBLE);
                receiveSaveButton.setText(R.string.applysave);
            } else {
                receiveSaveButton.setVisibility(View.GONE);
            }
        } else {
            receiveSaveButton.setVisibility(View.GONE);
        }
    }

    /**
     * The fade waits 2500 ms and then runs for 2500 ms, so the bars are gone about 5 s after the
     * call. The listener then sets them INVISIBLE, because an AlphaAnimation without fill-after
     * returns the views to full opacity when it ends.
     */
    public void showOrHideControls() {
        if (autoHide) {
            AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
            am.setDuration(2500);
            am.setStartOffset(2500);
            am.setAnimationListener(new HideControlsAnimationListener());
            topLayout.startAnimation(am);
            bottomLayout.startAnimation(am);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {// move to another hidden album
            if (RESULT_OK == resultCode) {
                AlbumDataListActivity.needsDataLoad = true;
                removeCurrentItem();
                Toast.makeText(this, R.string.move_success, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 2) {// make visible
            if (resultCode == RESULT_OK) {
                AlbumDataListActivity.needsDataLoad = true;
                removeCurrentItem();
                Toast.makeText(this, R.string.move_success, Toast.LENGTH_SHORT).show();
                // A successful make-visible drops the item and then closes the viewer.
                finish();
            } else if (resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("damage", false)) {
                Toast.makeText(this, R.string.move_losed, Toast.LENGTH_SHORT).show();
            }

        } else if (4 == requestCode) {// save chat image
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
            }
        } else if (11 == requestCode) {// play video
            // Returning from video playback always clears pendingApplySave, whatever the result
            // code.
            AppDataManager.peekInstance().pendingApplySave = false;
        }
    }

    // Removes the current item from the list and refreshes the pager
    public void removeCurrentItem() {
        // An already empty list just finishes. Otherwise the pager moves to the neighbouring item.
        // Example: with three items and position 2, removal leaves two, position 2 is out of
        // range, so the pager goes to 1. If the removal empties the list, the activity finishes.
        if (albumDataList.size() == 0) {
            finish();
        } else {
            currentPosition = viewPager.getCurrentItem();
            albumDataList.remove(currentPosition);
            if (albumDataList.size() > 0) {
                if (currentPosition < albumDataList.size()) {
                    currentData = albumDataList.get(currentPosition);
                } else {
                    currentPosition--;
                    currentData = albumDataList.get(currentPosition);
                }
                pagerAdapter.setData(albumDataList);
                // setAdapter makes the pager rebuild its pages from the shortened list and resets
                // its position, so setCurrentItem has to follow it.
                viewPager.setAdapter(pagerAdapter);
                viewPager.setPageMargin(20);
                viewPager.setCurrentItem(currentPosition);
            } else {
                finish();
            }
        }
    }

    /**
     * Reads the launch extras, picks the item list and the button bar from entryType, and sets up
     * the pager on the starting position. The "position" extra is the start index (default 0) and
     * also seeds playStart for the slideshow.
     */
    private void initData() {

        Bundle extra = this.getIntent().getExtras();
        this.entryType = extra.getString("entryType");
        this.albumId = extra.getString("albumId");
        this.chatId = extra.getString("chat");
        albumName = extra.getString("albumName");
        currentPosition = extra.getInt("position");
        playStart = currentPosition;

        if (entryType.equals("1")) {
            hiddenLinearLayout.setVisibility(View.VISIBLE);
            videoLinearLayout.setVisibility(View.GONE);
            receiveLinearLayout.setVisibility(View.GONE);
            albumDataList = AlbumDataDao.queryAlbumsByType(this, albumId, "1");
        } else if (entryType.equals("4")) {
            hiddenLinearLayout.setVisibility(View.GONE);
            videoLinearLayout.setVisibility(View.VISIBLE);
            receiveLinearLayout.setVisibility(View.GONE);
            albumDataList = AlbumDataDao.queryAlbumsByType(this, albumId, "4");
        } else if (entryType.equals("3")) {
            hiddenLinearLayout.setVisibility(View.GONE);
            videoLinearLayout.setVisibility(View.GONE);
            receiveLinearLayout.setVisibility(View.VISIBLE);

            // For chat media, a receivedFID of -1 (also the default) loads every received or sent
            // item. Any other value loads only that member's items, as type "2" or "5".
            this.isReceive = extra.getBoolean("isReceive", false);
            int chatMemberId = extra.getInt("receivedFID", -1);
            if (isReceive) {// received type= 2
                if (chatMemberId == -1) {
                    albumDataList = AlbumDataDao.queryType2Albums(this);
                } else {
                    albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(chatMemberId), "2");
                }
            } else if (chatMemberId == -1) {// sent type = 5
                albumDataList = AlbumDataDao.queryType5Albums(this);
            } else {
                albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(chatMemberId), "5");
            }

            // Share and move belong to the hidden-photo bar and are made invisible for chat media.
            shareButton.setVisibility(View.INVISIBLE);
            moveButton.setVisibility(View.INVISIBLE);
            // The list must reach past the start position; for example, position 4 needs at least
            // five items. Otherwise the activity finishes.
            if (albumDataList != null && albumDataList.size() > currentPosition) {
                currentData = albumDataList.get(currentPosition);
                nameTextView.setText((currentPosition + 1) + "/" + albumDataList.size());
            } else {
                finish();
            }
            // At first, receivers only see save for items in state 3; showPage later refines this
            // for each item.
            if ((isReceive && currentData != null && currentData.state != 3)) {
                receiveSaveButton.setVisibility(View.GONE);
            } else {
                receiveSaveButton.setVisibility(View.VISIBLE);
            }
            registerMsgReceiver();
        }

        // Same bounds check as the chat branch, applied to every entry type before the adapter is
        // built.
        if (albumDataList.size() > currentPosition) {
            currentData = albumDataList.get(currentPosition);
            nameTextView.setText((currentPosition + 1) + "/" + albumDataList.size());
        } else {
            finish();
        }

        pagerAdapter = new ImagePagerAdapter(this);
        pagerAdapter.setData(albumDataList);
        pagerAdapter.setScreenHeight(screenHeight);
        pagerAdapter.setScreenWidth(screenWidth);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(20);
        // Keeps one page built on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * Last scroll state reported by the pager, used to tell a drag from a settle.
     */
    private int scrollState;
    /**
     * Set when a new page is selected and cleared once the pager comes to rest, so refreshPages
     * runs once per page change.
     */
    private boolean pageChanged;

    /**
     * Wires the pager callbacks: a toast while the user drags past the first or last item, and one
     * adapter refresh after each completed page change.
     */
    private void setPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                System.out.println("onPageSelected: position=" + position);
                pageChanged = true;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                System.out.println("onPageScrolled: position=" + position);
                // currentIndex comes from showPage. Before any showPage call it is -1, and neither
                // edge check matches.
                if (currentIndex == 0) {
                    // An offset of 0 while dragging means the pager did not move, so the user
                    // pushed past the edge.
                    if (positionOffsetPixels == 0 && scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                        ToastUtil.show(SinglePhotoActivity1.this, R.string.first_page);
                    }
                } else if (currentIndex == albumDataList.size() - 1) {
                    if (positionOffsetPixels == 0 && scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                        ToastUtil.show(SinglePhotoActivity1.this, R.string.last_page);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                System.out.println("onPageScrollStateChanged: arg0=" + arg0);
                scrollState = arg0;
                // The refresh waits for the idle state, so pages are rebuilt only after the swipe
                // has settled.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE && pageChanged) {
                    pageChanged = false;
                    pagerAdapter.refreshPages();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Cancels the slideshow timer and drops queued messages 6 and 10 so no slide is shown after
     * destruction. It unregisters the chat receiver under the same entry check used to register
     * it, empties the chat image and video temp directories, and recycles the cached slideshow
     * bitmaps before releasing the adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (slideshowTimer != null) {
            slideshowTimer.cancel();
        }
        handler.removeMessages(6);
        handler.removeMessages(10);

        if (sdFilesReceiver != null) {
            this.unregisterReceiver(sdFilesReceiver);
        }
        if (entryType.equals("3")) {
            this.unregisterReceiver(msgReceiver);
        }

        // clear up the cache files when exit single photo activity
        FileUtil.clearDirectory(StoragePaths.chatImgTmpDir);
        FileUtil.clearDirectory(StoragePaths.chatVideoTmpDir);

        if (bitmapCache.size() > 0) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                Bitmap tmp = bitmapCache.get(i);
                if (tmp != null && !tmp.isRecycled()) {
                    tmp.recycle();
                }
            }
        }
        pagerAdapter.release();
    }

    /**
     * Shown when Dropbox export is chosen without premium. Upgrade sits on the negative button and
     * Cancel on the positive one. Upgrade opens VaultAdvancedVersionActivity when
     * AppPackageUtil.isVaultApp is true, and AdvancedVersionActivity otherwise.
     */
    private void showPremiumDialog() {

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.private_premium_tip);
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent advanceIntent = new Intent(SinglePhotoActivity1.this, AdvancedVersionActivity.class);
                if (AppPackageUtil.isVaultApp(SinglePhotoActivity1.this)) {
                    advanceIntent = new Intent(SinglePhotoActivity1.this, VaultAdvancedVersionActivity.class);
                }
                startActivity(advanceIntent);
            }
        });
        dialog.setPositiveButton(R.string.cancel, null);
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // Every tap first passes DoubleClickGuard, and a tap it flags as too quick is dropped.
        // Most actions then re-read the pager's current item into currentPosition and currentData,
        // since the user may have swiped since the last update.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.singlephoto_return_btn:
                finish();
                break;
            // Overlay tap on a video item. It derives the playback path from the stored thumbnail,
            // decrypts into that path on a worker thread when the file is missing, and hands off
            // to handler case 12 to play. Example: ".../videos/a.dat" in entry "3" becomes
            // ".../tmp/a.dat"; replaceFirst changes only the first match.
            case R.id.singlephoto_photo_imgeview:
                currentPosition = viewPager.getCurrentItem();
                currentData = albumDataList.get(currentPosition);

                Logger.log("SinglePhotoActivity1", "click play video!!");
                if (null != currentData.thumbnail) {
                    if (entryType.equals("3")) {
                        videoPath = currentData.thumbnail.replaceFirst("videos", "tmp");
                    } else if (entryType.equals("4")) {
                        videoPath = currentData.thumbnail.replaceFirst("hidden", "temp");
                    }

                    File videofile = new File(videoPath);
                    // decrypt only when the file is missing and at least 200K are free
                    if (!videofile.exists() && FileUtil.hasEnoughSpace(this, true, 200 * 1024)) {
                        // Made non-cancelable so it stays up until handler case 12 dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        new Thread() {
                            @Override
                            public void run() {
                                LocalCrypto crypto = new LocalCrypto();
                                // A path with an extension other than .dat, such as "clip.mp4", is
                                // decrypted by LocalCryptoManager and then copied stream by stream
                                // with FfmpegHelper into the converted path, which becomes
                                // videoPath. A ".dat" path, or one without any ".", goes through
                                // LocalCrypto.decryptVideo.
                                if (!currentData.thumbnail.contains(".dat") && currentData.thumbnail.contains(".")) {
                                    LocalCryptoManager manager = new LocalCryptoManager();
                                    manager.decryptFile(currentData.thumbnail, videoPath, String.valueOf(AppDataManager
                                            .peekInstance().getCurrentUserId()));

                                    String realPath = FileUtil.getConvertedPath(videoPath);
                                    FfmpegHelper.copyStreams(videoPath,
                                            realPath);
                                    videoPath = realPath;

                                } else {
                                    crypto.decryptVideo(currentData.thumbnail, videoPath, userSession.getCurrentUserId());
                                }
                                // The result goes back through the handler because case 12
                                // dismisses the dialog and starts playback, and that UI work has
                                // to happen on the main thread.
                                Message m = handler.obtainMessage();
                                m.what = 12;
                                handler.sendMessage(m);
                            }
                        }.start();
                    } else {
                        // When the decrypted file already exists, or there is too little free
                        // space, decryption is skipped and playback starts directly.
                        Message m = handler.obtainMessage();
                        m.what = 12;
                        handler.sendMessage(m);
                    }
                }

                break;

            // Starts a sequential slideshow from the current item for entry "1" or "3". playEnd is
            // the item before the start, or the last item when starting at 0. Example: on item 2
            // of 5, playEnd is 1, so the run shows 2, 3 and 4, then wraps to 0 and 1.
            case R.id.play_btn:
                if (FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                    if (entryType.equals("1") || entryType.equals("3")) {
                        currentPosition = viewPager.getCurrentItem();
                        playStart = currentPosition;
                        currentData = albumDataList.get(currentPosition);
                        if (playStart > 0) {
                            playEnd = playStart - 1;
                        } else {
                            playEnd = albumDataList.size() - 1;
                        }
                        topLayout.setVisibility(View.INVISIBLE);
                        bottomLayout.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        imageSwitcher.setVisibility(View.VISIBLE);
                        slideshowRunning = true;
                        startSlideshow();
                    }
                }
                break;
            case R.id.switcher:
                // Tapping the running slideshow stops it and returns to the pager on the last
                // shown slide, with the same steps as Back in onKeyDown plus a counter update.
                // Without enough free space the tap does nothing.
                if (FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                    // use for slideshow
                    slideshowTimer.cancel();
                    playedIndexes.clear();
                    if (entryType.equals("1") || entryType.equals("3")) {

                        // The index of slideshow may be out range of
                        // viewpager
                        if (this.lastPlayedIndex == this.albumDataList.size()) {
                            this.lastPlayedIndex = this.lastPlayedIndex - 1;
                        }

                        currentData = albumDataList.get(lastPlayedIndex);
                        nameTextView.setText((lastPlayedIndex + 1) + "/" + albumDataList.size());
                        viewPager.setCurrentItem(lastPlayedIndex);
                    }
                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    imageSwitcher.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    if (bitmapCache.size() > 0) {
                        bitmapCache.clear();
                    }
                    slideshowRunning = false;
                    for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                        imageSwitcher.getChildAt(i).setVisibility(View.GONE);
                    }
                }
                break;
            // Share for photos and videos. The item's file is title for order 0 and thumbnail
            // otherwise. An item with count 1 is refused with a hard-coded Chinese message before
            // a missing file is reported; a missing file then stops with share_losed.
            case R.id.singlephoto_share_btn:
            case R.id.singlephoto_video_share_btn:
                if (FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                    boolean isError = false;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("enterType", entryType);
                    if (entryType.equals("1") || entryType.equals("3") || entryType.equals("4")) {
                        currentPosition = viewPager.getCurrentItem();
                        currentData = albumDataList.get(currentPosition);
                        File file;
                        if (currentData.order == 0) {
                            file = new File(currentData.title);
                        } else {
                            file = new File(currentData.thumbnail);
                        }
                        if (!file.exists()) {
                            isError = true;
                        }
                        int count = currentData.count;
                        if (count == 1) {
                            Toast.makeText(this, "此照片不能转发", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList dataList = new ArrayList<AlbumData>();
                        dataList.add(currentData);
                        bundle.putParcelableArrayList("datas", dataList);
                    }
                    if (isError) {
                        Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent.putExtras(bundle);
                    intent.setClass(this, ShareActivity.class);
                    startActivity(intent);
                }
                break;
            // Same checks and the same hand-off to ShareActivity as share, for the chat media bar.
            case R.id.singlephoto_receive_forward_btn:
                if (FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                    boolean isError = false;
                    Intent intent1 = new Intent();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("enterType", entryType);
                    if (entryType.equals("1") || entryType.equals("3") || entryType.equals("4")) {
                        currentPosition = viewPager.getCurrentItem();
                        currentData = albumDataList.get(currentPosition);
                        File file1;
                        if (currentData.order == 0) {
                            file1 = new File(currentData.title);
                        } else {
                            file1 = new File(currentData.thumbnail);
                        }
                        if (!file1.exists()) {
                            isError = true;
                        }
                        int count = currentData.count;
                        if (count == 1) {
                            Toast.makeText(this, "此照片不能转发", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList dataList1 = new ArrayList<AlbumData>();
                        dataList1.add(currentData);
                        bundle1.putParcelableArrayList("datas", dataList1);
                    }

                    if (isError) {
                        Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent1.putExtras(bundle1);
                    intent1.setClass(this, ShareActivity.class);
                    startActivity(intent1);
                }
                break;
            // Builds the move menu fresh on each tap. The item order must match the indexes in
            // MoveDialogListener: 0 another album, 1 visible album, 2 Dropbox, 3 cancel. The video
            // button only changes the first label.
            case R.id.singlephoto_move_btn:
            case R.id.singlephoto_video_move_btn: {
                String itemMove1 = this.getString(R.string.move_to_another_album);
                if (v.getId() == R.id.singlephoto_video_move_btn) {
                    itemMove1 = this.getString(R.string.move_to_another_video_album);
                }

                String itemMove3 = getString(R.string.move_to_visible_album);
                String id = this.getString(R.string.Key_5009_photo_vault_big_photo_dropbox);
                String itemCancel = this.getString(R.string.cancel);
                String[] items = {itemMove1, itemMove3, id, itemCancel};
                moveDialog = new MenuListDialog(this, new MoveDialogListener());
                moveDialog.setItems(items);
                moveDialog.show();
                break;
            }

            // Deletes a hidden photo after confirmation: the encrypted file, its thumbnail and a
            // second encrypted thumbnail, then the database row. Example: "/s/hidden/p.dat" also
            // removes "/s/hidden/thumbnails/p.dat" and "/s/hidden/thumbnails/p_2.dat". replace
            // changes every "hidden" in the path, not only the first.
            case R.id.singlephoto_delete_btn:
                if (entryType.equals("1")) {
                    MessageDialog deleteDialog = new MessageDialog(this);
                    deleteDialog.setTitle(R.string.delete_single_photo_title);
                    deleteDialog.setMessage(R.string.delete_photo_data);
                    deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog's own button is guarded too, so a quick second tap on OK
                            // is ignored.
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }

                            // The item is re-read at confirm time, so whatever the pager shows
                            // then is what gets deleted.
                            currentPosition = viewPager.getCurrentItem();
                            currentData = albumDataList.get(currentPosition);
                            // ------delete the photo begin
                            String path = currentData.title;
                            File filePhoto = new File(path);

                            String thumbPath = path.replace("hidden", "hidden/thumbnails");

                            File deleteFileThumb = new File(thumbPath);

                            String encThumb = thumbPath.replace(".dat", "_2.dat");
                            File deleteFileEncThumb = new File(encThumb);
                            FileUtil.deleteFile(filePhoto);
                            FileUtil.deleteFile(deleteFileThumb);
                            FileUtil.deleteFile(deleteFileEncThumb);

                            AlbumDataDao.deleteAlbumById(String.valueOf(currentData.albumId),
                                    SinglePhotoActivity1.this);
                            // removeCurrentItem runs after the database delete, and finishes the
                            // activity if this was the last item.
                            removeCurrentItem();
                            AlbumDataListActivity.needsDataLoad = true;
                            userSession.registerReceivers();
                        }
                    });
                    deleteDialog.setNegativeButton(R.string.cancel, null);
                    deleteDialog.show();
                }
                break;
            // Video version of delete. It removes the encrypted video named by thumbnail, its
            // thumbnail under hidden/thumbnails, and the copy whose first "hidden" becomes "temp".
            // For example, "/s/hidden/v.dat" also removes "/s/temp/v.dat".
            case R.id.singlephoto_video_delete_btn:
                if (entryType.equals("4")) {
                    MessageDialog deleteDialog = new MessageDialog(this);
                    deleteDialog.setTitle(R.string.delete_single_video_title);
                    deleteDialog.setMessage(R.string.delete_video_data);
                    deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }

                            currentPosition = viewPager.getCurrentItem();
                            currentData = albumDataList.get(currentPosition);
                            // ------delete the video begin
                            String videoPath = currentData.thumbnail;
                            File fileVideo = new File(videoPath);

                            String thumbPath = videoPath.replace("hidden",
                                    "hidden/thumbnails");

                            File deleteFileThumb = new File(thumbPath);

                            String encThumb = videoPath.replaceFirst("hidden", "temp");
                            String decVideo = encThumb.replaceFirst(".dat", ".mp4");
                            File deleteFileEncThumb = new File(encThumb);
                            FileUtil.deleteFile(fileVideo);
                            FileUtil.deleteFile(deleteFileThumb);
                            FileUtil.deleteFile(deleteFileEncThumb);

                            AlbumDataDao.deleteAlbumById(String.valueOf(currentData.albumId),
                                    SinglePhotoActivity1.this);
                            removeCurrentItem();
                            AlbumDataListActivity.needsDataLoad = true;
                            userSession.unregisterReceivers();
                        }
                    });
                    deleteDialog.setNegativeButton(R.string.cancel, null);
                    deleteDialog.show();
                }
                break;
            case R.id.singlephoto_receive_save_button:
                // One button with two modes, chosen by the text showPage gave it. Apply-save asks
                // the sender for permission; save copies the item into a hidden album.
                if (receiveSaveButton.getText().equals(getString(R.string.applysave))) {// 申请保存
                    // State 2 means a request is already pending, as set by
                    // ApplySaveDialogListener, so a repeat request is refused with a toast.
                    if (currentData.state == 2) {
                        ToastUtil.show(this, R.string.chat_apply_save_over);
                    } else {
                        // The apply-save menu is built once and shown again on later taps.
                        if (applySaveDialog != null) {
                            applySaveDialog.showAgain();
                        } else {
                            String itemApply = getString(R.string.applysave);
                            String cancel = getString(R.string.cancel);
                            String[] items = {itemApply, cancel};
                            applySaveDialog = new MenuListDialog(this,
                                    new ApplySaveDialogListener());
                            applySaveDialog.setTitleText(getString(R.string.chat_apply_save_tip));
                            applySaveDialog.setItems(items);
                            applySaveDialog.show();
                        }
                    }

                } else {// 保存到隐私馆
                    // 检查空间
                    if (!PremiumFeatures.isPremiumPurchased()) {
                        // Without premium, saving is capped: a photo (order 0) needs room for type
                        // 1 and a video (order 1) needs room for type 4. Otherwise the premium
                        // guide opens and nothing is saved. Premium users skip both checks.
                        if (currentData.order == 0) {
                            if (!AlbumDataDao.hasRoomForType1(this, String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), 0)) {
                                GuideManager.startPremiumGuide("B5", this);
                                return;
                            }
                        } else if (currentData.order == 1) {
                            if (!AlbumDataDao.hasRoomForType4(this, String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), 0)) {
                                GuideManager.startPremiumGuide("B5", this);
                                return;
                            }
                        }
                    }

                    Intent intent = new Intent();
                    ArrayList dataList = new ArrayList<AlbumData>();
                    dataList.add(currentData);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("albumId", albumId);
                    bundle1.putString("backTag", "SinglePhotoActivity1");
                    bundle1.putString("moveType", "receive2hidden");
                    bundle1.putParcelableArrayList("datas", dataList);
                    intent.putExtras(bundle1);
                    intent.setClass(this, SelectAlbumActivity.class);
                    // The album picker returns with request code 4, which onActivityResult turns
                    // into a success toast.
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.singlephoto_receive_delete_btn:
                // Deleting chat media removes the chat message row, the item's files, its album
                // rows and the message through MessageDeleteHelper, then drops the item from the
                // pager. In this dialog OK sits on the negative button and Cancel on the positive
                // one.
                if (entryType.equals("3")) {
                    currentPosition = viewPager.getCurrentItem();
                    currentData = albumDataList.get(currentPosition);
                    MessageDialog deleteDialog = new MessageDialog(this);
                    if (currentData.order == 0) {
                        deleteDialog.setTitle(R.string.delete_single_photo_title);
                        deleteDialog.setMessage(R.string.delete_photo_data);
                    } else {
                        deleteDialog.setTitle(R.string.delete_single_video_title);
                        deleteDialog.setMessage(R.string.delete_video_data);
                    }
                    deleteDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // 删除聊天记录
                            ChatGroupMessageTableOperation.deleteMessageById(currentData.dateAdded, SinglePhotoActivity1.this);
                            // For a photo: the full image in title, and its small copy found by
                            // swapping the first "fcompress" for "scompress" in the path.
                            if (currentData.order == 0) {
                                String path = currentData.title;
                                File filePath = new File(path);
                                // ------delete the image begin
                                String thumbPath = path.replace("fcompress", "scompress");
                                File deleteFileThumb = new File(thumbPath);
                                FileUtil.deleteFile(filePath);
                                FileUtil.deleteFile(deleteFileThumb);
                                // end delete the image and thumb
                                userSession.registerReceivers();
                            } else {// delete video begin
                                // For a video: the encrypted file, its cover under "videothumb"
                                // and the playable copy under "tmp", each path formed by replacing
                                // the first "videos".
                                String videoPath = currentData.thumbnail;
                                File fileVideo = new File(videoPath);
                                String thumbPath = videoPath.replaceFirst("videos", "videothumb");

                                File deleteFileThumb = new File(thumbPath);
                                // delete mp4
                                String encThumb = videoPath.replaceFirst("videos", "tmp");
                                File deleteFileEncThumb = new File(encThumb);
                                FileUtil.deleteFile(fileVideo);
                                FileUtil.deleteFile(deleteFileThumb);// delete vdo_cover
                                FileUtil.deleteFile(deleteFileEncThumb);// delete mp4 file
                                // end delete the video
                                userSession.unregisterReceivers();
                            }
                            AlbumDataDao.deleteAlbumsByMsgId(currentData.dateAdded, SinglePhotoActivity1.this);
                            MessageDeleteHelper.deleteMessage(currentData.dateAdded, SinglePhotoActivity1.this);
                            removeCurrentItem();
                            AlbumDataListActivity.needsDataLoad = true;
                        }
                    });
                    deleteDialog.setPositiveButton(R.string.cancel, null);
                    deleteDialog.show();
                }
                break;
            case R.id.receive_play_btn:// 轮播时播放
                // Slideshow start for the chat bar. The range setup is the same as play_btn, but
                // there is no free-space check, and the bottom bar becomes INVISIBLE rather than
                // GONE, so it keeps its space in the layout.
                if (entryType.equals("3")) {
                    currentPosition = viewPager.getCurrentItem();
                    playStart = currentPosition;
                    currentData = albumDataList.get(currentPosition);
                    if (playStart > 0) {
                        playEnd = playStart - 1;
                    } else {
                        playEnd = albumDataList.size() - 1;
                    }
                    topLayout.setVisibility(View.INVISIBLE);
                    bottomLayout.setVisibility(View.INVISIBLE);
                    viewPager.setVisibility(View.GONE);
                    imageSwitcher.setVisibility(View.VISIBLE);
                    slideshowRunning = true;
                    startSlideshow();
                }
                break;
            default:
                break;
        }

    }

    // use for slideshow
    public void startSlideshow() {

        // Each call creates a fresh Timer. Its task runs first after 200 ms and then every
        // slideInterval ms on the timer's own thread. The task only chooses the next index and
        // posts a message; decrypting and showing happen in the handler. Every stop path cancels
        // this timer, so the next start needs a new one.
        slideshowTimer = new Timer("StartUpdateLocationTimer");
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // Keeps at most one earlier bitmap before the handler adds the next, recycling the
                // oldest.
                if (bitmapCache.size() > 1) {
                    Bitmap recycledBitmap = bitmapCache.poll();
                    recycledBitmap.recycle();
                }
                if (!randomPlay) {// loop play

                    // 设置图片数据
                    if (entryType.equals("1") || entryType.equals("3")) {
                        // playStart <= playEnd holds only for a run started at index 0, where
                        // playEnd is the last index; every other start wraps around the end of the
                        // list.
                        if (playStart <= playEnd) {
                            // Past the last item, lastPlayedIndex is left at albumDataList.size()
                            // and message 10 follows a second later to stop or restart. Example
                            // with three items from 0: the ticks show 0, 1 and 2, then the fourth
                            // tick sees 3 and posts 10.
                            if (currentPosition == albumDataList.size()) {
                                Message m = handler.obtainMessage();
                                m.what = 10;
                                SinglePhotoActivity1.this.handler.sendMessageDelayed(m, 1000);

                                lastPlayedIndex = currentPosition;
                            } else {
                                // Shows the current index and then advances, so currentPosition
                                // names the next slide to show.
                                Message m = handler.obtainMessage();
                                m.what = 6;
                                m.arg1 = currentPosition;
                                SinglePhotoActivity1.this.handler.sendMessage(m);
                                lastPlayedIndex = currentPosition;
                                currentPosition++;
                            }
                        } else {
                            Logger.log("***********" + currentPosition, "^^^^^^^^^^^^^^^^" + playEnd);
                            // Wrapping run, for example five items started at 2 with playEnd 1: 2,
                            // 3 and 4 show in turn; at 5 it wraps and shows 0; the next tick steps
                            // to 1 and shows it; the tick after that finds currentPosition equal
                            // to playEnd and posts message 10.
                            if (currentPosition == albumDataList.size()) {
                                currentPosition = 0;
                                Message m = handler.obtainMessage();
                                m.what = 6;
                                m.arg1 = currentPosition;
                                SinglePhotoActivity1.this.handler.sendMessage(m);
                                lastPlayedIndex = currentPosition;
                            } else if (currentPosition == playEnd) {
                                Message m = handler.obtainMessage();
                                m.what = 10;
                                m.arg1 = currentPosition;
                                SinglePhotoActivity1.this.handler.sendMessage(m);
                                lastPlayedIndex = currentPosition;
                            } else if (currentPosition < playEnd) {
                                currentPosition = currentPosition + 1;
                                Message m = handler.obtainMessage();
                                m.what = 6;
                                m.arg1 = currentPosition;
                                SinglePhotoActivity1.this.handler.sendMessage(m);
                                lastPlayedIndex = currentPosition;
                            } else if (currentPosition > playEnd) {
                                Message m = handler.obtainMessage();
                                m.what = 6;
                                m.arg1 = currentPosition;
                                SinglePhotoActivity1.this.handler.sendMessage(m);
                                lastPlayedIndex = currentPosition;
                                currentPosition = currentPosition + 1;
                            }
                        }
                    }
                } else {// random play
                    if (entryType.equals("1") || entryType.equals("3")) {
                        // Random mode draws until it finds an index not yet in playedIndexes, so a
                        // pass over n items takes n ticks. After that the run stops through
                        // message 9, or with loopPlay a new pass begins.
                        if (playedIndexes.size() != albumDataList.size()) {
                            Random random = new Random();
                            int tmpCurrentPosition = 0;
                            do {
                                tmpCurrentPosition = Math.abs(random.nextInt())
                                        % albumDataList.size();
                            } while (playedIndexes.contains(tmpCurrentPosition));
                            currentPosition = tmpCurrentPosition;
                            lastPlayedIndex = currentPosition;
                            playedIndexes.add(tmpCurrentPosition);
                            Message m = handler.obtainMessage();
                            m.what = 6;
                            m.arg1 = tmpCurrentPosition;
                            SinglePhotoActivity1.this.handler.sendMessage(m);
                        } else if (!loopPlay) {
                            Message m = handler.obtainMessage();
                            m.what = 9;
                            SinglePhotoActivity1.this.handler.sendMessage(m);
                        } else {
                            // A new pass may open with the index that ended the last one, since
                            // playedIndexes is cleared before the draw.
                            playedIndexes.clear();// remember clear it
                            Random random = new Random();
                            int tmpCurrentPosition = Math.abs(random.nextInt())
                                    % albumDataList.size();
                            currentPosition = tmpCurrentPosition;
                            lastPlayedIndex = currentPosition;
                            playedIndexes.add(tmpCurrentPosition);
                            Message m = handler.obtainMessage();
                            m.what = 6;
                            m.arg1 = tmpCurrentPosition;
                            SinglePhotoActivity1.this.handler.sendMessage(m);
                        }
                    }
                }
            }
        };
        // 1、首次执行前的延迟　2、相邻执行的时间间隔
        slideshowTimer.schedule(updateTask, 200, slideInterval);
    }

    // use for slideshow
    @Override
    public View makeView() {
        // Called by the ImageSwitcher after setFactory, once for each of its two children. Each
        // child is a black, fit-centered image view that fills the switcher.
        ImageView iv = new ImageView(this);
        iv.setBackgroundColor(0xFF000000);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new ImageSwitcher.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return iv;
    }

    private String videoPath;
    private AlbumData currentData;

    /**
     * Completes the auto-hide fade; only the end callback acts.
     */
    private class HideControlsAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation anim) {

        }

        @Override
        public void onAnimationEnd(Animation anim) {
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation anim) {

        }

    }

    /**
     * All slideshow view changes and the video launch happen here, on the main thread, because the
     * timer thread and the decrypt thread only post messages to it.
     */
    Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(android.os.Message msg) {
            Bitmap bm = null;
            LocalCrypto crypto = new LocalCrypto();
            switch (msg.what) {

                case 6:// show the slide at arg1
                    // Indexes at or past the list size are ignored. Each picture is decrypted at
                    // screen size, and the bitmap goes into bitmapCache so a later timer tick can
                    // recycle it.
                    if (msg.arg1 < albumDataList.size()) {
                        bm = crypto.decryptPic(
                                albumDataList.get(msg.arg1).title,
                                screenHeight, screenWidth,
                                userSession.getCurrentUserId());
                        if (bm != null) {
                            if (bm.getWidth() >= screenWidth) {// 满屏

                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT);
                                imageSwitcher.setLayoutParams(params1);
                            } else {

                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT);
                                imageSwitcher.setLayoutParams(params1);
                            }
                            Drawable d = new BitmapDrawable(bm);
                            imageSwitcher.setImageDrawable(d);
                            bitmapCache.add(bm);
                        }
                    }
                    break;
                case 7:// remove the current item
                    removeCurrentItem();
                    break;
                case 9:// slideshow finished

                    // Same restore steps as the Back and switcher paths, except the pager is not
                    // moved to the last slide. Only the oldest cached bitmap is recycled; the
                    // others are just removed from the list.
                    slideshowTimer.cancel();
                    playedIndexes.clear();
                    slideshowRunning = false;
                    for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                        imageSwitcher.getChildAt(i).setVisibility(View.GONE);
                    }

                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    imageSwitcher.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    if (bitmapCache.size() > 0) {
                        BitmapUtils.recycleBitmap(bitmapCache.poll());
                        bitmapCache.clear();
                    }

                    break;
                case 10:// end of the list: stop or replay
                    // Without loop, the run stops and currentPosition and playStart are reset to
                    // 0. With loop, a run that started at 0 restarts by showing item 0 and
                    // advancing to 1. A wrapped run shows the item at currentPosition (playEnd)
                    // and advances, so the following ticks continue past the start again.
                    if (!loopPlay) {
                        slideshowTimer.cancel();
                        playedIndexes.clear();
                        currentPosition = 0;
                        playStart = currentPosition;
                        slideshowRunning = false;
                        for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                            imageSwitcher.getChildAt(i).setVisibility(
                                    View.GONE);
                        }

                        topLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                        imageSwitcher.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                        if (bitmapCache.size() > 0) {
                            BitmapUtils.recycleBitmap(bitmapCache.poll());
                            bitmapCache.clear();
                        }
                    } else {
                        if (playStart <= playEnd) {
                            currentPosition = 0;
                            playStart = currentPosition;
                            lastPlayedIndex = currentPosition;
                            if (entryType.equals("1")
                                    || entryType.equals("3")) {

                                bm = crypto
                                        .decryptPic(
                                                albumDataList.get(currentPosition).title,
                                                screenHeight,
                                                screenWidth,
                                                userSession.getCurrentUserId());

                            }
                            if (bm != null) {
                                if (bm.getWidth() >= screenWidth) {// 满屏
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT);
                                    imageSwitcher.setLayoutParams(params1);
                                } else {
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT);
                                    imageSwitcher.setLayoutParams(params1);
                                }
                                Drawable d = new BitmapDrawable(bm);
                                imageSwitcher.setImageDrawable(d);
                                bitmapCache.add(bm);
                            }

                            currentPosition++;
                        } else {
                            if (entryType.equals("1")
                                    || entryType.equals("3")) {

                                bm = crypto
                                        .decryptPic(
                                                albumDataList.get(currentPosition).title,
                                                screenHeight,
                                                screenWidth,
                                                userSession.getCurrentUserId());

                            }
                            if (bm != null) {
                                if (bm.getWidth() >= screenWidth) {
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT);
                                    imageSwitcher.setLayoutParams(params1);
                                } else {
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT);
                                    imageSwitcher.setLayoutParams(params1);
                                }
                                Drawable d = new BitmapDrawable(bm);
                                imageSwitcher.setImageDrawable(d);
                                bitmapCache.add(bm);
                            }

                            currentPosition++;
                        }
                    }
                    break;

                case 12:// play the decrypted video
                    // Skipped if the activity is already finishing. Otherwise the progress dialog
                    // is closed and the video at videoPath opens with request code 11, whose
                    // result clears pendingApplySave. A launch failure is only logged.
                    if (!SinglePhotoActivity1.this.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Logger.log("SinglePhotoActivity1", "begin play video!!");
                        try {
                            VideoUtils.playVideo(SinglePhotoActivity1.this, new File(
                                    videoPath), 11);
                        } catch (Exception e) {
                            Logger.log("SinglePhotoActivity1", "play video exception e:" + e.toString());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the move menu built in onClick; which is the index in that item list.
     */
    private class MoveDialogListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:// move to another
                    if (!FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                        return;
                    }

                    Intent intent = new Intent();
                    // Moving to another album applies only to entry types "1" and "4", and is
                    // refused with a warning while userSession.hasHiddenAlbum is set.
                    if (entryType.equals("1") || entryType.equals("4")) {

                        if (userSession.hasHiddenAlbum) {
                            MessageDialog warningDialog = new MessageDialog(
                                    SinglePhotoActivity1.this);
                            warningDialog
                                    .setTitle(R.string.warning);
                            warningDialog.setMessage(R.string.only_one_hidden_album);
                            warningDialog.setSinglePositiveButton(R.string.ok, null);
                            warningDialog.show();
                            return;
                        }

                        // The item's file must still exist on disk (title for photos, thumbnail
                        // for videos), or the move stops with move_losed.
                        boolean isError = false;
                        currentData = albumDataList.get(viewPager
                                .getCurrentItem());
                        File file;
                        if (currentData.order == 0) {
                            file = new File(currentData.title);
                        } else {
                            file = new File(currentData.thumbnail);
                        }
                        if (!file.exists()) {
                            isError = true;
                        }
                        if (isError) {
                            Toast.makeText(SinglePhotoActivity1.this, R.string.move_losed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList dataList = new ArrayList<AlbumData>();
                        dataList.add(currentData);
                        Bundle bundle = new Bundle();
                        bundle.putString("albumId", albumId);
                        bundle.putString("backTag", "SinglePhotoActivity1");
                        bundle.putString("moveType", "hidden2hidden");
                        bundle.putParcelableArrayList("datas", dataList);
                        intent.putExtras(bundle);
                        intent.setClass(SinglePhotoActivity1.this, SelectAlbumActivity.class);
                        // Request code 1: on RESULT_OK the item leaves this list and the viewer
                        // stays open.
                        startActivityForResult(intent, 1);

                    }
                    break;
                // Make visible: entry "1" goes to PhotosActivity and every other entry to
                // VideosActivity, with the makeVisible extra. Request code 2 closes the viewer on
                // success.
                case 1:
                    if (!FileUtil.hasEnoughSpace(SinglePhotoActivity1.this, true)) {
                        return;
                    }

                    boolean isError = false;
                    currentData = albumDataList.get(viewPager
                            .getCurrentItem());
                    File file;
                    if (currentData.order == 0) {
                        file = new File(currentData.title);
                    } else {
                        file = new File(currentData.thumbnail);
                    }
                    if (!file.exists()) {
                        isError = true;
                    }
                    if (isError) {
                        Toast.makeText(SinglePhotoActivity1.this, R.string.move_losed, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    intent = new Intent();
                    ArrayList dataList = new ArrayList<AlbumData>();
                    dataList.add(currentData);
                    Bundle bundle = new Bundle();
                    bundle.putInt("makeVisible", 1);
                    bundle.putParcelableArrayList("datas", dataList);
                    intent.putExtras(bundle);
                    if (entryType.equals("1")) {
                        intent.setClass(SinglePhotoActivity1.this, PhotosActivity.class);
                    } else {
                        intent.setClass(SinglePhotoActivity1.this, VideosActivity.class);
                    }
                    startActivityForResult(intent, 2);
                    break;
                case 2:// move to dropbox
                    // Dropbox export needs premium and a Dropbox account linked for the current
                    // user; without the link the choice does nothing. The item is described as a
                    // PrivateDocData with aes "-1" and a timestamped decrypted path, then handed
                    // to PrivateDocFolderActivity with openModule 1, operation 3 and dropboxtype
                    // 1.
                    if (!PremiumFeatures.isPremiumPurchased()) {
                        showPremiumDialog();
                        return;
                    }

                    if (DropboxHelper.isLinked(SinglePhotoActivity1.this, AppDataManager.peekInstance().getCurrentUserId())) {
                        PrivateDocData docData = new PrivateDocData();
                        currentData = albumDataList.get(viewPager
                                .getCurrentItem());

                        if (currentData.order == 1) {
                            docData.path = currentData.thumbnail;
                            docData.aes = "-1";
                            docData.decryptedPath = StoragePaths.videoDir + System.currentTimeMillis();
                        } else {
                            docData.path = currentData.title;
                            docData.aes = "-1";
                            docData.decryptedPath = StoragePaths.imagesDir + System.currentTimeMillis();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String path = docData.path;
                        // The file name is the last path segment with ".dat" replaced: a video
                        // takes "." plus its url field, e.g. "abc.dat" with url "mp4" gives
                        // "abc.mp4", and a photo gets ".jpg". A path without "/" leaves name
                        // unset.
                        int start = path.lastIndexOf("/");
                        if (start >= 0) {
                            start = start + 1;
                            docData.name = path.substring(start);
                            if (currentData.order == 1) {
                                String postfixx = "." + currentData.url;
                                docData.name = docData.name.replace(".dat", postfixx);
                            } else {
                                docData.name = docData.name.replace(".dat", ".jpg");
                            }
                        }
                        File filePath = new File(path);
                        // The size is the stream's available() count. It stays unset if the file
                        // is missing or reading fails, because the exception is swallowed.
                        if (filePath.exists()) {
                            try {
                                FileInputStream is = new FileInputStream(
                                        filePath);
                                docData.size = is.available();
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                        Intent select_intent = new Intent();
                        ArrayList<PrivateDocData> dataArrayList = new ArrayList<PrivateDocData>();
                        dataArrayList.add(docData);
                        Bundle extras = new Bundle();
                        extras.putInt("openModule", 1);
                        extras.putInt("operation", 3);
                        extras.putParcelableArrayList("datas", dataArrayList);
                        select_intent.setClass(SinglePhotoActivity1.this, PrivateDocFolderActivity.class);
                        select_intent.putExtra("dropboxtype", 1);
                        select_intent.putExtras(extras);
                        startActivity(select_intent);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    // 申请保存
    private class ApplySaveDialogListener implements
            android.content.DialogInterface.OnClickListener {
        /**
         * Item 0 sends the save request when the chat message is found with lockLevel 0, and sets
         * that row's data5 field. In every case the album row's flag and the in-memory state
         * become 2, so the next tap on the save button is refused as already pending.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    ChatGroupMessage chatMsg = ChatGroupMessageTableOperation.findByMsgId(SinglePhotoActivity1.this, currentData.dateAdded, AppDataManager.peekInstance().getCurrentUserId());
                    if (chatMsg != null) {
                        if (chatMsg.lockLevel == 0) {
                            // kexinId must hold a decimal number, or Long.parseLong throws before
                            // the request is sent.
                            MsgSendUtil.sendSaveRequest(Long.parseLong(chatMsg.kexinId),
                                    chatMsg.jucoreMsgId, 2,
                                    chatMsg.fileObjectId);
                            ChatGroupMessageTableOperation.updateFieldById(SinglePhotoActivity1.this, chatMsg.id, 10L, "data5");
                        }
                    }
                    AlbumDataDao.updateFlagByMsgId(currentData.dateAdded, SinglePhotoActivity1.this, 2);// 申请保存中
                    // 更新界面
                    currentData.state = 2;
                    break;
                case 1:
                default:
                    break;
            }
        }
    }

}
