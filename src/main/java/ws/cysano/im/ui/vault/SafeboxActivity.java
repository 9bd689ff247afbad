/*
 * Shows the vault home screen: a main panel of entries (photos, videos, documents, audio, notes,
 * passwords, app lock) that each open their own activity, and a right-hand slide menu for lock,
 * help and cloud backup. The slide menu works by pinning the main view to the screen width and
 * giving it a negative left margin equal to the menu width. Clicks, a rightward fling, broadcasts
 * and onRestart all move the menu through toggleSlideMenu. A backup-row click checks password,
 * email, plan and stored state integers in turn, then either shows a dialog from showBackupDialog
 * or starts work. Progress returns as messages on messageHandler, which update the menu's progress
 * views. Receivers, the Jucore callback and the CMCoreService binding are set up in onStart and
 * released in onStop, while the action receiver lives from onCreate to onDestroy.
 */
package ws.cysano.im.ui.vault;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database.DatabaseBackupManager;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.cloud.CloudKeyVerifier;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewVaultController;
import ws.cysano.im.ui.login_registe.CloudRecoverPickupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.others.SafeBoxSettingActivity;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.vault.receiver.BackupNotification;
import ws.cysano.im.ui.vault.receiver.CloudDownloadThread;
import ws.cysano.im.ui.vault.receiver.CloudReceiver;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * One instance serves as the click and touch listener for every view wired in initViews, and as
 * the gesture listener whose onFling closes the menu. The item-click handler is empty and exists
 * only to satisfy the interface.
 */
public class SafeboxActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, VaultActionListener {

    public static String TAG = "SafeboxActivity";
    private Button setButton;
    private Button menuButton;
    private TextView photoTextView;
    private TextView videoTextView;
    private TextView documentTextView;
    private TextView audioTextView;
    private TextView noteTextView;
    private TextView passwordTextView;
    private TextView lockHideAppTextView;
    private RelativeLayout masterPasswordLayout;
    private LinearLayout mainView;
    private LinearLayout rightMenuLayout;
    private RelativeLayout helpMenuLayout;
    private RelativeLayout lockMenuLayout;
    private RelativeLayout backupMenuLayout;
    private TextView backupNewImageView;//new image icon
    private TextView backupTextView;
    private RelativeLayout backupProgressLayout;
    private TextView backupProgressText;
    private ChatTalkSeekBar backupProgressBar;
    private ProgressBar backupPrepareProgress;
    private RelativeLayout topLayout;
    private RelativeLayout guidePageLayout;
    private ClickRightMenuRelativelayout topRightMenu;
    private GestureDetector gestureDetector;
    private LoadingDialog loadingDialog;
    private LinearLayout.LayoutParams mainLayoutParams;
    private LinearLayout.LayoutParams rightMenuLayoutParams;
    /**
     * Becomes true once the stored dot-lock info has a non-empty entry 4. Nothing in this class
     * sets it back to false, so it stays true for the rest of the activity's life.
     */
    private boolean hasLock = false;

    private ImageView redDot;

    /**
     * The right menu's declared layout width, used as the negative left margin of the main view
     * when the menu opens.
     */
    private int rightMenuWidth;
    /**
     * True while the main view is shifted left to show the right menu. toggleSlideMenu flips it;
     * onTouch, onFling and refreshGuideState read it to decide whether to close the menu.
     */
    public boolean menuOpen = false;

    /**
     * Display width in pixels, read once in initViews and assigned as the main view's width.
     */
    public int screenWidth;
    /**
     * Request code for the plan-upgrade screen opened from dialog type 1. onActivityResult matches
     * it with the literal 101, because its parameter of the same name hides this field.
     */
    private final int requestCode = 101;

    private Intent serviceIntent;

    private ServiceConnection serviceConnection;

    private CMCoreService.LocalBinder serviceBinder;

    /**
     * Service instance from the latest connection. It stays null until onServiceConnected runs, so
     * every use here checks it first.
     */
    private CMCoreService cmService;

    /**
     * Created and registered with Jucore in onStart, given messageHandler, and unregistered in
     * onStop.
     */
    private ClientInstCallback instCallback;

    private Jucore jucore;
    private AppDataManager userInfo;
    /**
     * Set by each dialog button that opens a backup or plan screen. onRestart consumes it to
     * toggle the slide menu once on return.
     */
    private boolean returnFromSubActivity = false;
    /**
     * Plan id from CloudPackageSettings, reloaded in onResume and on each backup-row click.
     * isPremiumVault and the upgrade dialog read it, so it must be fresh before they run.
     */
    String vaultType;
    /**
     * Linked email, reread in every onStart so that a value saved by another screen is seen on
     * return. The backup gate and CloudKeyVerifier use it.
     */
    private String userEmail;
    /**
     * Holds only the most recent backup dialog. Type 6 of showBackupDialog dismisses it before
     * showing the completion notice.
     */
    MessageDialog alertDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, onCreate stops here, before the layout, the views and
        // the action receiver exist.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_main);

        // initViews must run first, because the badge setup and the later steps use the views it
        // finds.
        initViews();
        initBackupNewBadge();
        initGestureDetector();
        initModels();
        checkPremiumPurchase();
        createDefaultAlbums();
        // Registered in onCreate rather than onStart, so slide, guide and restore-alert broadcasts
        // still arrive while the activity is stopped. onDestroy removes it.
        registerActionReceiver();
    }

    /**
     * The "new" badge in the menu and the red dot on the top-right button stay visible until the
     * stored hide flag is true. The backup-row click in onClick writes that flag.
     */
    private void initBackupNewBadge() {
        boolean isHide = SettingDao.getBooleanSetting("SafeBox_Right_Menu_Backup_New_Hide", this);
        if (!isHide) {
            backupNewImageView.setVisibility(View.VISIBLE);
            redDot.setVisibility(View.VISIBLE);
        } else {
            backupNewImageView.setVisibility(View.GONE);
            redDot.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the restore-alert broadcast. With the recover flag set and a plan stored, it marks
     * the vault as holding content, clears the shared alert flag and opens the recover pickup
     * screen for request code 0, which onActivityResult handles. Without the recover flag it only
     * clears the alert flag. With the flag set but no plan stored, it does nothing.
     */
    private void checkCloudRestoreAlert() {
        boolean isRecover = SettingDao.getBooleanSetting(PreferenceKeys.cloudRecoverKey, this);
        String vaultType = CloudPackageSettings.getVaultType(this);
        if (isRecover && !StringUtil.isEmpty(vaultType)) {
            SettingDao.saveSetting(GuideKeys.addedSomethingInVault, true, this);
            if (userInfo != null) {
                userInfo.cloudRestoreAlert = false;
            }
            Intent intentRecoverFailed = new Intent(this, CloudRecoverPickupActivity.class);
            startActivityForResult(intentRecoverFailed, 0);
        }
        if (!isRecover) {
            if (userInfo != null) {
                userInfo.cloudRestoreAlert = false;
            }
        }
    }

    /**
     * Makes sure the current user has one default album of type 1 and one of type 4. Each missing
     * album is inserted with defaultFlag 1 and authorityId set to the user id.
     */
    private void createDefaultAlbums() {

        boolean hasPhotoAlbum = AlbumDao.hasDefaultAlbum(SafeboxActivity.this, 1);
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        if (!hasPhotoAlbum) {
            Album album = new Album();
            album.albumName = "Default Album";
            album.albumType = 1;
            album.authorityId = userId;//current userid
            album.defaultFlag = 1;
            AlbumDao.insertAlbum(album, SafeboxActivity.this);
            // Thumbnail folders, and for type 4 also the temp video folder, are created only when
            // that album is inserted. The user's temp and document folders below are created on
            // every call.
            String thumbPath = StoragePaths.hiddenThumbnailsDir;
            File folder = new File(thumbPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        if (!AlbumDao.hasDefaultAlbum(SafeboxActivity.this, 4)) {
            Album video_album = new Album();
            video_album.albumName = "Default Video Album";
            video_album.albumType = 4;
            video_album.authorityId = userId;//current userid
            video_album.defaultFlag = 1;
            AlbumDao.insertAlbum(video_album, SafeboxActivity.this);
            String vThumbPath = StoragePaths.hiddenVideoThumbnailsDir;
            File folder = new File(vThumbPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File tmpVideo = new File(StoragePaths.videoTempDir);
            if (!tmpVideo.exists()) {
                tmpVideo.mkdirs();
            }
        }

        DatabaseBackupManager.createTempDirs(userId);
        DatabaseBackupManager.createDocumentDirs(userId);
    }

    /**
     * Finds and wires all views. The main view is given exactly the screen width, so that in its
     * horizontal parent a left margin of minus rightMenuWidth slides it left and brings the right
     * menu into view.
     */
    private void initViews() {

        // get the screen width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        guidePageLayout = (RelativeLayout) this.findViewById(R.id.guide_page_3_views);

        mainView = (LinearLayout) this.findViewById(R.id.safebox_main_view);

        topRightMenu = (ClickRightMenuRelativelayout) mainView.findViewById(R.id.safebox_top_right_menu_layout);
        topRightMenu.setBtn((Button) mainView.findViewById(R.id.safebox_top_menu_btn));
        topRightMenu.setOnClickListener(this);

        rightMenuLayout = (LinearLayout) this.findViewById(R.id.safebox_right_menu);
        // Touches on the open menu go through onTouch to the gesture detector, so a rightward
        // fling on the menu can close it.
        rightMenuLayout.setOnTouchListener(this);

        helpMenuLayout = (RelativeLayout) rightMenuLayout.findViewById(R.id.safebox_rightmenu_help_relativelayout);
        helpMenuLayout.setOnClickListener(this);
        lockMenuLayout = (RelativeLayout) rightMenuLayout.findViewById(R.id.safebox_rightmenu_lock_relativelayout);
        lockMenuLayout.setOnClickListener(this);
        backupMenuLayout = (RelativeLayout) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_relativelayout);
        backupMenuLayout.setOnClickListener(this);

        backupNewImageView = (TextView) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_new_imageview);
        backupTextView = (TextView) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_textview);
        backupProgressLayout = (RelativeLayout) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_progress_relativelayout);
        backupProgressText = (TextView) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_progress_nums_textview);
        backupProgressBar = (ChatTalkSeekBar) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_progressbar);
        // updateProgressBar sets a percentage, so the maximum is 100.
        backupProgressBar.setMax(100);
        backupPrepareProgress = (ProgressBar) rightMenuLayout.findViewById(R.id.safebox_rightmenu_backup_prepare_data_pb);

        photoTextView = (TextView) mainView.findViewById(R.id.tv_safebox_photo);
        photoTextView.setOnClickListener(this);
        videoTextView = (TextView) mainView.findViewById(R.id.tv_safebox_video);
        videoTextView.setOnClickListener(this);
        documentTextView = (TextView) mainView.findViewById(R.id.tv_safebox_document);
        documentTextView.setOnClickListener(this);
        audioTextView = (TextView) mainView.findViewById(R.id.tv_safebox_audio);
        audioTextView.setOnClickListener(this);
        noteTextView = (TextView) mainView.findViewById(R.id.tv_safebox_note);
        noteTextView.setOnClickListener(this);
        passwordTextView = (TextView) mainView.findViewById(R.id.tv_safebox_password);
        passwordTextView.setOnClickListener(this);
        lockHideAppTextView = (TextView) mainView.findViewById(R.id.tv_safebox_lock_hide_app);
        lockHideAppTextView.setOnClickListener(this);

        setButton = (Button) mainView.findViewById(R.id.safebox_set_btn);
        setButton.setOnClickListener(this);
        menuButton = (Button) mainView.findViewById(R.id.safebox_menu_btn);
        menuButton.setOnClickListener(this);

        // The vault app shows separate settings and menu buttons. Other builds hide them and use
        // the top-right menu layout instead.
        if (AppPackageUtil.isVaultApp(this)) {
            setButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            topRightMenu.setVisibility(View.GONE);
        } else {
            setButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            topRightMenu.setVisibility(View.VISIBLE);
        }

        masterPasswordLayout = (RelativeLayout) mainView.findViewById(R.id.set_master_password_relative);
        masterPasswordLayout.setOnClickListener(this);

        mainLayoutParams = (LinearLayout.LayoutParams) mainView.getLayoutParams();
        rightMenuLayoutParams = (LinearLayout.LayoutParams) rightMenuLayout.getLayoutParams();

        mainLayoutParams.width = screenWidth;
        rightMenuWidth = rightMenuLayoutParams.width;

        // These four entries also go through onTouch, so a tap on one while the menu is open
        // closes the menu instead of being handled as a normal touch.
        videoTextView.setOnTouchListener(this);
        audioTextView.setOnTouchListener(this);
        passwordTextView.setOnTouchListener(this);
        lockHideAppTextView.setOnTouchListener(this);


        redDot = (ImageView) mainView.findViewById(R.id.safebox_top_right_red_dot);

        topLayout = (RelativeLayout) mainView.findViewById(R.id.safebox_top_relativelayout);
        // Touches on the top bar feed the gesture detector, so a fling there can close the menu
        // too.
        topLayout.setOnTouchListener(this);

        // The guide controller is given the guide layout and the value 3. refreshGuideState shows
        // its pages and actionReceiver clears them.
        guidePageHelper = new GuidePageNewVaultController(this, guidePageLayout, 3);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Completion dialogs appear only while backupNotified is true, which covers the span from
        // onResume to onPause. The shared backup flag is also cleared when the screen leaves.
        BackupNotification.backupNotified = false;
        clearBackupFlag();
    }

    /**
     * Runs only for the vault app when no purchase is recorded. Each of the two stored integers
     * that equals 0 marks its matching feature as purchased. Exceptions are caught and printed, so
     * onCreate carries on.
     */
    private void checkPremiumPurchase() {
        if (AppPackageUtil.isVaultApp(this) && !PremiumFeatures.isAnyPurchasedExt()) {
            try {
                if (PremiumFeatures.getIntSetting("CM_AND_IAP_PREMIUM_FEATURES_PART1") == 0) {
                    Logger.log(TAG, "db show premium has purchased, so need to set");
                    //set premium part1 feature purchased true
                    PremiumFeatures.setFeaturePurchased(true, this, "PremiumPart1FeatursPurchase");
                }
                if (PremiumFeatures.getIntSetting("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1") == 0) {
                    Logger.log(TAG, "db show NEW premium has purchased, so need to set");
                    //set new premium part1 feature purchased true
                    PremiumFeatures.setFeaturePurchased(true, this, "NewPremiumPart1FeatursPurchase");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Taps that DoubleClickGuard reports as too fast are dropped, so a double tap cannot start
        // two activities.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        // One Intent is shared by all the cases; each case sets its own target class and extras on
        // it.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.safebox_top_menu_btn: // open the  menu
                toggleSlideMenu(true);
                refreshBackupUi();
                break;
            case R.id.safebox_set_btn:
                intent.setClass(SafeboxActivity.this, SafeBoxSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.safebox_menu_btn:
                intent.setClass(SafeboxActivity.this, VaultMenuActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_safebox_photo: {
                // In the CMN app, the six content entries require the premium purchase; without it
                // a tip is shown and nothing opens. The lock and hide app entry has no such check.
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                    break;
                } else {// enter the album activity
                    // Opening any entry marks the vault guide as seen, so the next onResume shows
                    // the main views instead of the guide.
                    markGuideSeen();
                    intent.putExtra("currentId", "hidden");//hidden albums
                    intent.putExtra("dropbox", 1);//redirect from the main menu
                    intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.tv_safebox_video:
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                    break;
                } else {
                    markGuideSeen();
                    intent.putExtra("currentId", "visible");//normal albums
                    intent.putExtra("dropbox", 1);//redirect from the main menu
                    intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_safebox_document: {
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                } else {
                    markGuideSeen();
                    intent.setClass(SafeboxActivity.this, PrivateDocumentActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.tv_safebox_audio:
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                } else {
                    markGuideSeen();
                    intent.setClass(SafeboxActivity.this, RecordListActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_safebox_note:
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                } else {
                    markGuideSeen();
                    intent.setClass(SafeboxActivity.this, NoteActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_safebox_password:
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                } else {
                    markGuideSeen();
                    intent.setClass(SafeboxActivity.this, PasswordManagerActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.tv_safebox_lock_hide_app:
                markGuideSeen();
                intent.setClass(SafeboxActivity.this, AppLockManagerActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_rightmenu_lock_relativelayout: // set locks
                // Toggles the menu, with the broadcast, before leaving for a lock screen.
                toggleSlideMenu(true);
                markGuideSeen();

                // Entry 4 of the dot-lock info is non-empty once a lock has been set.
                String[] lockPwdHint = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
                if (!StringUtil.isEmpty(lockPwdHint[4])) {  // the lock has set
                    hasLock = true;
                }

                // The alert screen appears at most once without a lock. That first visit writes
                // the default-true flag to false, and later visits go straight to SetLockActivity.
                if (PreferenceKeys.getBooleanDefaultTrue(PreferenceKeys.clickInDotLockViewFlag, this) && !hasLock) {
                    PreferenceKeys.putBoolean2(PreferenceKeys.clickInDotLockViewFlag, false, this);
                    intent.setClass(this, SetLockAlertActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, SetLockActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.safebox_rightmenu_help_relativelayout: // show the tips

                toggleSlideMenu(true);
                intent.setClass(SafeboxActivity.this, TipsTricksActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_rightmenu_backup_relativelayout:
                markGuideSeen();
                // The first tap on the backup row hides the badge and the red dot for good by
                // storing the hide flag.
                if (backupNewImageView.getVisibility() == View.VISIBLE) {
                    SettingDao.saveSetting("SafeBox_Right_Menu_Backup_New_Hide", true, this);
                    backupNewImageView.setVisibility(View.GONE);
                    redDot.setVisibility(View.GONE);
                }

                // While a restore has been offered but not finished, backup is refused with a
                // dialog.
                if (BackupUtils.isRecoverAlertShown(this) && !BackupUtils.isRestoreAlertShown(this)) {
                    BackupUtils.showRestoreNotFinishedDialog(this);
                    break;
                }

                // Gate order: with the super password feature on, only a linked email is needed.
                // Otherwise both the stored super password flag and a plan are needed; if either
                // is missing, the cloud storage guide opens and the click ends.
                boolean hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, SafeboxActivity.this);
                vaultType = CloudPackageSettings.getVaultType(SafeboxActivity.this);
                if (SuperPassword.isSuperPasswordEnabled()) {
                    if (StringUtil.isEmpty(userEmail)) {
                        Intent intentEmail = new Intent(SafeboxActivity.this,
                                GuidePageLinkEmailActivity.class);
                        startActivity(intentEmail);
                        return;
                    }
                } else if (!hasSuperPassword || StringUtil.isEmpty(vaultType)) {
                    Intent intentEmail = new Intent(SafeboxActivity.this,
                            GuidePageCloudStorageActivity.class);
                    intentEmail.putExtra("everyShow", true);
                    startActivity(intentEmail);
                    dismissLoading();
                    break;
                }
                // The space URL and the encryption key come from settings, and the key is also
                // kept in a static StorageConstants field.
                String spaceUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, SafeboxActivity.this);
                StorageConstants.cloudEncryptValue = SettingDao.getSetting(StorageConstants.cloudEncryptKeyKey,
                        SafeboxActivity.this);
                // If either value is missing, the stored secret is passed to CloudKeyVerifier,
                // which is given messageHandler. A missing secret or a false result shows login
                // error 16. The click ends here in every case, so the user must tap again once the
                // keys exist.
                if (StringUtil.isEmpty(spaceUrl)
                        || StringUtil.isEmpty(StorageConstants.cloudEncryptValue)) {
                    String superPassword = SecureStorageHelper
                            .loadSecureString(SafeboxActivity.this);
                    if (superPassword == null) {
                        MasterPasswordDialogs.showLoginError(16, SafeboxActivity.this, null);
                        break;
                    }
                    showLoading();
                    CloudKeyVerifier verifier = new CloudKeyVerifier(SafeboxActivity.this, messageHandler, userEmail);
                    boolean success = verifier.verifyKeys(superPassword);
                    if (!success) {// key false
                        Logger.log(TAG, "random key null . dialog again .Let user set again");
                        MasterPasswordDialogs.showLoginError(16, SafeboxActivity.this, null);
                    }
                    break;
                }
                // The email and space URL are copied into static StorageConstants fields before
                // any backup step runs.
                StorageConstants.emptyTextB = userEmail;
                StorageConstants.emptyTextA = spaceUrl;
                if (!StringUtil.isEmpty(vaultType)) {
                    // A plan with no time left, zero or negative, gets the expired dialog (type
                    // 2).
                    long ltime = CloudPackageSettings.getTimeValue(SafeboxActivity.this, PreferenceKeys.cloudPackageLeftTimeKey);
                    if (ltime <= 0L) {// backup expired

                        showBackupDialog(2, "");
                        break;
                    }
                    // These two plan ids may not back up and get the upgrade dialog (type 1). By
                    // contrast, isPremiumVault accepts only the premium and super ids.
                    if ("CM_AND_IAP_BASIC_VAULT"
                            .equals(vaultType)
                            || "CM_AND_IAP_STANDARD_VAULT"
                            .equals(vaultType)) {
                        showBackupDialog(1, "");
                        break;
                    }

                    // Checks run in this order: service state 6, then upload states 2 to 4, then
                    // isBackupSetupPending. startCloudBackup runs only when none of them match.
                    // For example, upload state 3 shows dialog 7 even when the service is idle.
                    if (cmService != null && 6 == cmService.backupState) {
                        showBackupDialog(3, "");
                    } else if (isBackupRunning()) {
                        showBackupDialog(7, "");
                    } else if (isBackupSetupPending()) {
                        showBackupDialog(4, "");
                    } else {
                        startCloudBackup();
                    }
                } else {
                    // no vault plan yet, let the user subscribe one
                    Intent creatVaule = new Intent(SafeboxActivity.this, CloudPlanSubscribeActivity.class);
                    startActivity(creatVaule);
                }
                break;
            case R.id.set_master_password_relative:
                // The alert screen is opened with its close button shown, and the tap is reported
                // to analytics.
                Intent superIntent = new Intent(SafeboxActivity.this, SetSuperPasswordAlertActivity.class);
                superIntent.putExtra("showCloseBtn", true);
                startActivity(superIntent);
                AnalyticsReporter.sendEvent(SafeboxActivity.this, "master password", "click red text guide from safeboxactivity", null, 0L);
                break;
            default:
                break;
        }
    }

    /**
     * start the cloud download thread when no backup or restore is in progress
     */
    private void startCloudBackup() {
        // Starts the download thread only when all three of the upload, restore and message-backup
        // states are idle. For example, upload 0, restore 6 and message state 7 give false, false
        // and false, so the thread starts. The thread also receives the loading dialog shown just
        // before it.
        boolean cloudState = isCloudStateActive();
        boolean localDb = isLocalDbReady();
        boolean autoBackup = isAutoBackupEnabled();
        if (!cloudState && !localDb && !autoBackup) {
            showLoading();
            CloudDownloadThread thread;
            thread = new CloudDownloadThread(messageHandler, SafeboxActivity.this, loadingDialog);
            thread.start();
        }
    }

    /**
     * whether exist condition for backup
     */
    private boolean isBackupSetupPending() {
        // Starts at true and becomes false only when the restore state in the cloud temp database
        // is 0, 6 or 9 and the upload state in settings is 0, 5 or 7. For example, restore 0 with
        // upload 2 stays true, while restore 9 with upload 5 gives false.
        boolean backupScheduled = true;
        int stateRecv = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir + "kexin.db");
        if (stateRecv == 0 || stateRecv == 6 || stateRecv == 9) {
            int uploadState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, SafeboxActivity.this);
            if (uploadState == 0 || uploadState == 5 || uploadState == 7) {
                backupScheduled = false;
            }
        }
        return backupScheduled;
    }

    /**
     * True only for upload states 2, 3 and 4. The backup click checks this before
     * isBackupSetupPending, and state 2 is also the one in which updateUploadProgress moves the
     * bar.
     */
    private boolean isBackupRunning() {
        boolean running = false;
        int uploadState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, SafeboxActivity.this);
        if (2 == uploadState || 3 == uploadState || 4 == uploadState) {
            running = true;
        }
        return running;
    }

    /**
     * Flips menuOpen and moves the main view: a margin of 0 when closing, minus the menu width
     * when opening. For example, a 240 px menu gives a left margin of -240. The broadcast goes out
     * only when the flag is true; actionReceiver passes false, so it toggles without sending one.
     */
    public void toggleSlideMenu(boolean isClickInRightMenu) {
        if (isClickInRightMenu) {
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU", SafeboxActivity.this);
        }
        if (menuOpen == true) {   // menu is open
            menuOpen = false;
            mainLayoutParams.leftMargin = 0;
            mainView.setLayoutParams(mainLayoutParams);
        } else {   // the menu has been closed
            menuOpen = true;
            mainLayoutParams.leftMargin = -rightMenuWidth;
            mainView.setLayoutParams(mainLayoutParams);
        }
    }

    /**
     * Nothing to do; this is only required by AdapterView.OnItemClickListener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A non-zero action index marks an event from an extra finger. Returning true consumes it
        // without passing it to any view, so only the first pointer drives taps and flings.
        int index = ev.getActionIndex();
        if (index > 0) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 comes from the recover pickup screen and 101 from the upgrade dialog. A result
        // type of 1 clears the recover flag and opens the restore screen, type 3 only clears the
        // flag, and any other type leaves it set.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    int type = data
                            .getIntExtra("type", -1);
                    if (type == 1) {// download

                        SettingDao.saveSetting(PreferenceKeys.cloudRecoverKey, false, SafeboxActivity.this);
                        Intent intentRecover = new Intent(SafeboxActivity.this, CloudRestoreOperationActivity.class);
                        startActivity(intentRecover);
                    } else if (type == 3) {
                        SettingDao.saveSetting(PreferenceKeys.cloudRecoverKey, false, SafeboxActivity.this);
                    }
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // The plan id is read from settings rather than from the vaultType field, and
                    // the choose screen opens only when it is non-empty.
                    String productId = getProductId();
                    if (!StringUtil.isEmpty(productId)) {
                        Intent intentBackup = new Intent(
                                SafeboxActivity.this,
                                CloudOperationChooseActivity.class);
                        intentBackup.putExtra("productId",
                                productId);
                        startActivity(intentBackup);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The guide state is checked first, so the guide replaces the main views until it has been
        // seen.
        refreshGuideState();

        // The master password prompt is hidden when GuideManager says the guide should not show.
        // It is never made visible again here.
        if (!GuideManager.shouldShowBuyNumberGuide(this) && masterPasswordLayout != null) {
            masterPasswordLayout.setVisibility(View.GONE);
        }

        // vaultType must be reloaded before refreshBackupUi, which reads it through
        // isPremiumVault.
        vaultType = CloudPackageSettings.getVaultType(this);

        refreshBackupUi();
        // Marks the screen as visible, which allows the completion dialog in handleBackupState.
        // onPause sets it back to false.
        BackupNotification.backupNotified = true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true tells the detector the gesture has been taken, which it needs before it
        // can report a later fling.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A horizontal fling needs more than 60 px of travel, less than 60 px of vertical drift
        // and a horizontal speed above 60 px per second. For example, moving from x 100 to x 200
        // with 20 px drift at speed 500 closes an open menu. The same fling leftward is matched
        // but does nothing.
        if (e1 != null && e2 != null) {
            float yDistance = Math.abs(e1.getY() - e2.getY());
            if (e1.getX() - e2.getX() > 60.0F && yDistance < 60.0F && Math.abs(velocityX) > 60.0F) {
                // a fling to the left leaves the menu as it is
            } else if (e2.getX() - e1.getX() > 60.0F && yDistance < 60.0F && Math.abs(velocityX) > 60.0F && menuOpen) {
                // a fling to the right closes the open menu
                toggleSlideMenu(true);
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any view other than the four entries, and any non-down event on them, goes to the
        // gesture detector. A down on an entry while the menu is open closes the menu and is
        // consumed here. With the menu closed it returns false, so the view handles the touch
        // itself.
        boolean handled = true;
        if (view != videoTextView && view != audioTextView && view != lockHideAppTextView && view != passwordTextView
                || event.getAction() != MotionEvent.ACTION_DOWN) {
            handled = gestureDetector.onTouchEvent(event);
        } else if (menuOpen) {
            toggleSlideMenu(true);
        } else {
            handled = false;
        }
        return handled;
    }

    private void initGestureDetector() {
        // The single-argument constructor takes this activity as the listener, so onDown and
        // onFling above receive its events.
        this.gestureDetector = new GestureDetector(this);

    }

    private void initModels() {
        // userInfo is the shared AppDataManager instance. The restore alert and the backup flag
        // are written on it, and connectState is read from it.
        userInfo = AppDataManager.peekInstance();
        loadingDialog = new LoadingDialog(this);
    }

    private void registerCloudReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        // From Android 13 on, the not-exported flag keeps broadcasts from other apps out. Older
        // versions instead require senders to hold the given permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cloudReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cloudReceiver, intentFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private GuidePageNewVaultController guidePageHelper;


    private void registerActionReceiver() {
        // Three actions: slide the menu, leave the guide, and check the restore alert.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU");
        intentFilter.addAction("action_guide_page_vault_view_change");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
        registerReceiver(actionReceiver, intentFilter);
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU".equals(action)) {
                // Called with false, so the menu moves without sending the main-menu broadcast.
                toggleSlideMenu(false);
            } else if ("action_guide_page_vault_view_change".equals(action)) {
                // Once the guide signals it is done, the main views return and the guide's own
                // views are cleared.
                showMainViews();
                guidePageHelper.clearViews();
            } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX".equals(action)) {
                checkCloudRestoreAlert();
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is consumed first, so the menu toggles only on the first restart after a dialog
        // button opened a sub-activity.
        if (returnFromSubActivity) {
            returnFromSubActivity = false;
            toggleSlideMenu(true);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart registers the cloud receiver, the Jucore callback and the service binding,
        // and onStop undoes each of them, so they are active only between start and stop.
        registerCloudReceiver();

        jucore = Jucore.getInstance();
        // The callback is given messageHandler before being registered with Jucore.
        instCallback = new ClientInstCallback(this);
        instCallback.registHandler(this.messageHandler);
        jucore.registInstCallback(this.instCallback);
        initServiceConnection();
        bindCoreService();

        userEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaching the handler stops the service from posting backup messages to this stopped
        // activity. onServiceConnected attaches it again after the next bind.
        if (cmService != null) {
            cmService.setCallbackHandler(null);
        }

        if (cloudReceiver != null) {
            // Unregistered here to match its registration in onStart.
            unregisterReceiver(cloudReceiver);
        }

        unbindCoreService();
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If onCreate returned early, registerActionReceiver never ran and unregisterReceiver
        // throws IllegalArgumentException, which is swallowed here.
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            // the receiver may not be registered
        }
    }

    /**
     * prepare the intent and connection for the core service
     */
    private void initServiceConnection() {
        // The fixed data URI is carried in the binding intent that the service receives.
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri data = Uri.parse("CloudOperationClass");
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Binders of another type are ignored. cmService is the service of each new
                // connection, which after a stop may be a new instance, and the handler is
                // attached to it.
                if (!(binder instanceof CMCoreService.LocalBinder)) {
                    return;
                }
                serviceBinder = (CMCoreService.LocalBinder) binder;

                cmService = serviceBinder.getService();
                if (cmService != null) {
                    cmService.setCallbackHandler(messageHandler);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Logger.log(TAG, "service connection disconnected");
            }

        };

    }

    /**
     * bind service on activity
     */
    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // Both binding and unbinding go through the application context, so the same context
            // is used for both calls.
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * unbind the core service
     */
    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages from the service, the receiver, the verifier and the download thread are handled on
     * the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 401: {// backup state changed
                    // The shared backup flag is set even when no service is bound, but the state
                    // bundle is read only once cmService exists.
                    setBackupFlagOn();
                    if (cmService != null) {
                        dismissLoading();
                        Bundle data = msg.getData();
                        handleBackupState(data);
                    }
                    break;
                }
                case 402: {// upload progress
                    Bundle data = msg.getData();
                    dismissLoading();
                    // cmService may still be null here; updateUploadProgress checks for that.
                    updateUploadProgress(cmService, data);
                    break;
                }
                case 403: {// current part number
                    Bundle data = msg.getData();
                    dismissLoading();
                    // Stores the part number that updateUploadProgress adds to its size sum.
                    recordPartNo(cmService, data);
                    break;
                }
                case 601: {
                    dismissLoading();
                    break;
                }
                case 602: {
                    Logger.log(TAG, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                }
                case 16: {
                    // Message 16 shows a timeout notice with a single OK button.
                    MessageDialog dialog = new MessageDialog(SafeboxActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }
                // Messages 11 and 12 both drop the loading dialog and go on to startManualBackup.
                case 11:
                case 12:
                    dismissLoading();
                    startManualBackup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Built during field initialization with messageHandler, which is declared earlier in the
     * class and so is already set, since Java runs instance initializers in textual order.
     */
    CloudReceiver cloudReceiver = new CloudReceiver(this, SafeboxActivity.this, messageHandler);

    public void dismissLoading() {
        // Checking the showing state and isFinishing means the dialog is never dismissed twice or
        // touched on a finishing activity.
        if (loadingDialog != null && loadingDialog.isShowing() && !SafeboxActivity.this.isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showLoading() {
        // Likewise, the dialog is shown only when it is not already up and the activity is not
        // finishing.
        if (loadingDialog != null && !loadingDialog.isShowing() && !SafeboxActivity.this.isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * type picks one of eight dialogs, and unknown types show nothing. message is used only by
     * type 5, as the formatted size text. Every shown dialog replaces alertDialog.
     */
    protected void showBackupDialog(int type, String message) {
        switch (type) {
            case 2:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog.setMessage(getResources().getString(
                        R.string.Key_6663_online_vault_expired));
                alertDialog.setPositiveButton(
                        R.string.Key_6071_check,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                returnFromSubActivity = true;

                                Intent intentExpired = new Intent(
                                        SafeboxActivity.this,
                                        CloudBackupExpiredActivity.class);
                                startActivity(intentExpired);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 7:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6658_backup_is_running);
                alertDialog.setMessage(getResources().getString(R.string.Key_6659_see_backup_details));
                alertDialog.setPositiveButton(
                        R.string.Key_6071_check,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                returnFromSubActivity = true;
                                Intent intentBackingUp = new Intent(
                                        SafeboxActivity.this,
                                        CloudBackupOperationActivity.class);
                                intentBackingUp.putExtra("fromAlbum", true);
                                startActivity(intentBackingUp);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 1:
                // The plan id is copied when the dialog is built, so the button passes that value
                // even if vaultType changes before the tap.
                String vaultTypeValue = vaultType;
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog.setMessage(getResources().getString(R.string.Key_6656_update_plan));
                alertDialog.setPositiveButton(
                        R.string.Key_6667_upgrade_now,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                returnFromSubActivity = true;
                                Intent intent = new Intent(
                                        SafeboxActivity.this,
                                        CloudPlanSubscribeActivity.class);
                                intent.putExtra("productId",
                                        vaultTypeValue);
                                // Opened for a result with request code 101, so onActivityResult
                                // can open the choose screen after the purchase.
                                startActivityForResult(intent, requestCode);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 3:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(getResources().getString(R.string.Key_6657_backup_not_finish));
                alertDialog.setPositiveButton(
                        R.string.Key_6071_check,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                returnFromSubActivity = true;
                                Intent intentBackup = new Intent(
                                        SafeboxActivity.this,
                                        CloudBackupOperationActivity.class);
                                intentBackup.putExtra("fromAlbum", true);
                                startActivity(intentBackup);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 4:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(getResources().getString(R.string.Key_6670_backup_running));
                alertDialog.setSinglePositiveButton(R.string.pwd_confirm, null);
                alertDialog.show();
                break;
            case 5:
                alertDialog = new MessageDialog(SafeboxActivity.this);
                alertDialog.setTitle(R.string.Key_6328_low_free_space);
                // The size text from startManualBackup is placed into the low-space message.
                alertDialog.setMessage(getString(R.string.Key_6276_device_low_space_when_backup, message));
                alertDialog.setSinglePositiveButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            case 15:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.net_error_title2);
                alertDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                alertDialog.setSinglePositiveButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            case 6:
                // Any earlier backup dialog still showing is closed first, so the completion
                // notice does not stack on a stale warning.
                if (alertDialog != null && alertDialog.isShowing() && !this.isFinishing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6284_backup_completed);
                alertDialog.setMessage(getString(R.string.Key_6662_successfully_backup));
                alertDialog.setSinglePositiveButton(R.string.pwd_confirm, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Reads the plan id directly from settings, independent of the vaultType field.
     */
    private String getProductId() {
        return CloudPackageSettings.getVaultType(SafeboxActivity.this);
    }

    /**
     * Upload states 1 to 4, 6 and 7 count as active; 0, 5 and any other value count as inactive.
     * For example, state 5 gives false and state 6 gives true.
     */
    private boolean isCloudStateActive() {
        boolean running;
        int stateOnS = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, SafeboxActivity.this);
        switch (stateOnS) {
            case 0:
            case 5:
                running = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                running = true;
                break;
            default:
                running = false;
                break;
        }
        return running;
    }

    /**
     * Reads the restore state from the cloud temp database. States 1 to 5 give true; 0, 6, 7 and
     * any other value give false.
     */
    private boolean isLocalDbReady() {
        boolean running;
        int state = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir + "kexin.db");
        switch (state) {
            case 0:
            case 6:
            case 7:
                running = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                running = true;
                break;
            default:
                running = false;
                break;
        }
        return running;
    }

    /**
     * The message-backup state counts as on for every value except 0, 6 and 7, so an unknown value
     * such as 3 or -1 gives true.
     */
    private boolean isAutoBackupEnabled() {
        int stateauto = SettingDao.getIntSetting(PreferenceKeys.msgBackupStateKey, this);
        return stateauto != 0 && stateauto != 7 && stateauto != 6;
    }

    /**
     * Reached through messages 11 and 12. Only service state 0 starts a run; states 2 to 4 show
     * the running dialog, and every other state does nothing.
     */
    private void startManualBackup() {
        Logger.log(TAG, "click in start backup");
        if (cmService == null) {
            Logger.log(TAG, "mService null");
            return;
        }
        Logger.log(TAG, "mService.backUpProcessState = " + cmService.backupState);
        switch (cmService.backupState) {
            case 0:
                // must be online to back up
                if (userInfo.connectState != 2) {
                    showBackupDialog(15, "");
                    Logger.log(TAG, "not on line");
                    break;
                }
                showLoading();
                // lastProgress is reset, so this run's bar starts from zero rather than from the
                // previous run's high mark.
                lastProgress = 0L;
                // The size from getPathSize for the root folder decides whether there is room. If
                // there is not, the same size is formatted into the low-space dialog and loading
                // is dismissed.
                long freeSizeDisk = PrivateNumberUtils.getPathSize(StoragePaths.rootDir);
                if (!BackupUtils.hasFreeSpaceFor(this, freeSizeDisk)) {
                    Logger.log(TAG, "have no free size");
                    showBackupDialog(5, BackupUtils.formatFileSize(this, freeSizeDisk));
                    dismissLoading();
                    break;
                }

                // Switches the menu row to its preparing look before the service starts the run.
                showBackupProgress();
                if (cmService == null) {
                    Logger.log(TAG, "mService null");
                    break;
                }
                AnalyticsReporter.sendEvent(this, "Cloud Storage", "manual_backup_start", null, 0L);
                Logger.log(TAG, "click in " + "BTL_STATUS_NONE");
                //Start backup
                cmService.startBackup(1);

                break;
            // States 2, 3 and 4 fall through to the same running dialog.
            case 2:

            case 3:

            case 4: {
                showBackupDialog(7, "");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Preparing look: the label and the spinner show and the percent bar is hidden.
     */
    private void showBackupProgress() {
        backupTextView.setVisibility(View.VISIBLE);
        backupPrepareProgress.setVisibility(View.VISIBLE);
        backupProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Running look: only the percent bar shows. handleBackupState switches to it on state 2.
     */
    private void showBackupPercent() {
        backupTextView.setVisibility(View.GONE);
        backupPrepareProgress.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Idle look: only the label shows, with no spinner and no bar.
     */
    private void showBackupStarted() {
        backupTextView.setVisibility(View.VISIBLE);
        backupPrepareProgress.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.GONE);
    }


    /**
     * Applies only to the premium and super plans with a bound service. Service states 0, 6 and 7
     * show the idle look; any other state sets the shared backup flag and leaves the row as it is.
     */
    private void refreshBackupUi() {
        if (isPremiumVault()) {
            if (cmService != null) {
                if (0 == cmService.backupState || 6 == cmService.backupState
                        || 7 == cmService.backupState) {
                    showBackupStarted();
                } else {
                    setBackupFlagOn();
                }
            }
        }
    }

    /**
     * Only these two plan ids count. Backup progress and completion views are updated for no other
     * plan.
     */
    private boolean isPremiumVault() {
        return "CM_AND_IAP_PREMIUM_VAULT".equals(vaultType) || "CM_AND_IAP_SUPER_VAULT".equals(vaultType);
    }

    /**
     * Handled only for a non-null bundle and a premium plan. State 2 resets the part count and
     * draws progress. State 5 ends the run: it shows the completion dialog only while the screen
     * is resumed, returns the row to idle, tells the service the run finished and clears the
     * shared flag.
     */
    private void handleBackupState(Bundle data) {
        if (data != null && isPremiumVault()) {
            switch (data.getInt("state")) {
                case 2:
                    showBackupPercent();
                    // Resetting the part count keeps the upload sum from adding parts from an
                    // earlier run.
                    currentPartNo = 0;
                    updateBackupProgress(data);
                    break;
                case 5:
                    dismissLoading();
                    data.getLong("sumTime");
                    data.getLong("sumSize");
                    if (BackupNotification.backupNotified) {
                        showBackupDialog(6, "");
                    }
                    showBackupStarted();

                    cmService.setBackupFinished(true);

                    clearBackupFlag();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Highest size in KB drawn so far. Both progress paths keep the bar from moving backwards by
     * never drawing less than this value.
     */
    private long lastProgress = 0;

    /**
     * Converts the byte counts to KB and draws the larger of the new value and lastProgress. For
     * example, 1,048,576 of 4,194,304 bytes gives 1024 of 4096 KB, which is 25%. A later smaller
     * report draws 25% again.
     */
    private void updateBackupProgress(Bundle data) {

        long sizeKb = data.getLong("dealtSize") / 1024;
        long sumSizeKb = data.getLong("sumSize") / 1024;
        if (sizeKb < lastProgress) {
            updateProgressBar(lastProgress, sumSizeKb);
        } else {
            lastProgress = sizeKb;
            updateProgressBar(sizeKb, sumSizeKb);
        }
    }

    /**
     * The percentage is done times 100 divided by total, in whole numbers, and capped at 100. For
     * example, 3000 of 2000 KB gives 150, which is shown as 100%. A total of 0 or less leaves the
     * bar and the text untouched.
     */
    private void updateProgressBar(long doneKb, long totalKb) {
        long tmpP = 0;
        if (totalKb > 0) {
            //get percent
            tmpP = (int) (doneKb * 100 / totalKb);
            if (tmpP >= 100) {
                tmpP = 100;
            }
            backupProgressBar.setProgress((int) tmpP);
            backupProgressText.setText(tmpP + "%");
        }
    }

    /**
     * Runs only while the service state is 2. The size is the bytes of the current part plus the
     * service's dealt bytes plus 5,242,880 per finished part, in KB. For example, part 2 with
     * dealtSize 0 and 1,048,576 bytes sent gives (1,048,576 + 10,485,760) / 1024 = 11264 KB, drawn
     * against the service total in KB.
     */
    public void updateUploadProgress(CMCoreService mService, Bundle data) {
        if (mService != null && data != null && mService.backupState == 2) {
            //sum need upload data
            double eacULNow = data.getDouble("ulnow");

            // every finished part counts 5 MB
            long sizeKb = ((long) eacULNow + (mService.dealtSize + currentPartNo * 5242880L)) / 1024;
            if (sizeKb < lastProgress) {
                sizeKb = lastProgress;
            } else {
                lastProgress = sizeKb;
            }
            updateProgressBar(sizeKb, mService.totalSize / 1024);
        }
    }

    /**
     * Only the partNo value from the bundle is used; the service argument is not read.
     */
    private void recordPartNo(CMCoreService cmService, Bundle data) {
        currentPartNo = data.getInt("partNo");
    }

    /**
     * Part number from the last message 403. updateUploadProgress multiplies it by the part size,
     * and handleBackupState resets it to 0 when a run reports state 2.
     */
    private int currentPartNo = 0;

    /**
     * The main views show once the guide-seen flag is stored or GuideManager.updateVaultGuide
     * returns true. Otherwise the guide covers the screen, the main view and the menu are hidden,
     * an open menu is closed first, and the guide pages are shown.
     */
    private void refreshGuideState() {
        if (SettingDao.getBooleanSetting(GuideKeys.vaultGuide3ViewShowOnce, this) || GuideManager.updateVaultGuide()) {
            showMainViews();
        } else {
            guidePageLayout.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);
            if (menuOpen) {
                toggleSlideMenu(true);
            }
            guidePageHelper.showGuidePages();
        }
    }

    /**
     * Stores the flag that refreshGuideState reads, so the guide stops covering the screen from
     * the next onResume on.
     */
    private void markGuideSeen() {
        SettingDao.saveSetting(GuideKeys.vaultGuide3ViewShowOnce, true, this);
    }

    /**
     * The reverse of the guide branch in refreshGuideState: it hides the guide and shows the main
     * view and the menu.
     */
    private void showMainViews() {
        guidePageLayout.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        rightMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the flag on the shared AppDataManager instance, where other code can see it.
     */
    private void setBackupFlagOn() {
        userInfo.backupFlag = true;
    }

    /**
     * Clears the shared flag and then calls refreshLockTimer. This happens on pause and when a
     * backup reports completion.
     */
    private void clearBackupFlag() {
        userInfo.backupFlag = false;
        refreshLockTimer();
    }

}
