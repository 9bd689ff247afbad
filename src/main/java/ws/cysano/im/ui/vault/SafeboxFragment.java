/*
 * Drives the vault home screen: content tabs that open the photo, video, document, audio, note,
 * password and app-lock screens, a right menu that slides in for help, lock and cloud backup, and
 * a first-run guide page that covers the main view until a setting marks it seen. Backup runs
 * through a bound CMCoreService, the cloud receiver and a Jucore instance callback, all set up in
 * onStart and feeding one Handler. That Handler updates the right menu's progress widgets and
 * opens the numbered dialogs of showBackupDialog. A backup click walks a chain of stored settings
 * before it starts CloudDownloadThread or shows a dialog, and messages 11 and 12 later call
 * startBackup. onStop undoes what onStart set up, while the action receiver registered in
 * onActivityCreated stays until onDestroy.
 */
package ws.cysano.im.ui.vault;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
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
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database.DatabaseBackupManager;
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
import ws.cysano.im.ui.view.BaseFragment;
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

public class SafeboxFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, VaultActionListener {
    private RelativeLayout topLayout;
    private RelativeLayout guidePageLayout;
    private ViewStub guidePageStub;
    private RelativeLayout backupLayout;
    private RelativeLayout lockLayout;
    private RelativeLayout helpLayout;

    /**
     * "New" badge on the right-menu backup entry. It is hidden together with topRightRedDot once
     * the SafeBox_Right_Menu_Backup_New_Hide setting is saved.
     */
    private TextView backupNewView;
    /**
     * The text, the preparing spinner and the percentage layout below are swapped as a set by
     * showBackupProgress, showBackupPreparing and showBackupIdle.
     */
    private TextView backupTextView;
    private RelativeLayout backupProgressLayout;
    private TextView backupProgressText;
    private ChatTalkSeekBar backupProgressBar;
    private ProgressBar prepareDataBar;
    /**
     * Shared AppDataManager instance taken in initModelAndMenu. This fragment reads connectState
     * and writes cloudRestoreAlert and backupRunning on it, so it must not be used before
     * onActivityCreated has run.
     */
    private AppDataManager userConfig;
    private ImageView topRightRedDot;

    /**
     * Receives the touches that onTouch does not handle itself, so onFling can close the open
     * menu.
     */
    private GestureDetector gestureDetector;
    /**
     * One loading dialog for the whole fragment, also handed to CloudDownloadThread. showLoading
     * and dismissDialog check isShowing, so repeated calls don't stack or fail.
     */
    private LoadingDialog progressDialog;
    /**
     * Built fresh in each onStart by initServiceConnection. bindCoreService and unbindCoreService
     * both use it with the application context.
     */
    private ServiceConnection serviceConnection;
    private Intent serviceIntent;
    private CMCoreService.LocalBinder serviceBinder;
    /**
     * Set on the first successful connection and kept while non-null. Backup checks and progress
     * math read backupState, dealtSize and totalSize from it.
     */
    private CMCoreService coreService;

    /**
     * Bound email address, reread in every onStart. An empty value sends a backup click to the
     * link-email screen when the super password is enabled.
     */
    private String userAccount;
    private Jucore jucore;
    /**
     * Registered with Jucore in onStart. onStop unregisters only if Jucore's current client
     * instance is still this object, so a callback registered later by other code is left in
     * place.
     */
    private ClientInstCallback instCallback;
    /**
     * Screen width in pixels. initViews forces the main view to this width so that a negative left
     * margin can slide it aside for the right menu.
     */
    public int screenWidth;

    /**
     * Cloud plan id, reread in onResume and on each backup click. isPremiumVault tests it, and
     * dialog mode 1 passes it on as productId.
     */
    String vaultType;

    /**
     * Replaced on every checkGuidePage that shows the guide. The guide-change broadcast clears its
     * views.
     */
    GuidePageNewVaultController guidePageHelper;

    /**
     * Shown only in the vault app variant; otherwise topRightMenu is shown in their place.
     */
    private Button setButton;
    private Button menuButton;
    private TextView photoTab;
    private TextView videoTab;
    private TextView documentTab;
    private TextView audioTab;
    private TextView noteTab;
    private TextView passwordTab;
    private TextView lockHideAppTab;

    /**
     * Hidden in onResume whenever GuideManager reports that the buy-number guide should not show.
     * Nothing in this fragment makes it visible again.
     */
    private RelativeLayout masterPasswordLayout;
    /**
     * mainView and rightMenu share one horizontal row. The menu opens by giving mainView a left
     * margin of minus rightMenuWidth.
     */
    private LinearLayout mainView;
    private LinearLayout rightMenu;

    private ClickRightMenuRelativelayout topRightMenu;
    /**
     * Kept and changed in place by toggleSlideMenu. rightMenuWidth is read from the menu's layout
     * params once, in initViews, and is the distance the main view moves.
     */
    private LinearLayout.LayoutParams mainLayoutParams;
    private LinearLayout.LayoutParams rightMenuLayoutParams;
    private int rightMenuWidth;

    /**
     * Set when the lock info holds a password. Nothing in this fragment resets it to false, so
     * once set it holds for the fragment's life.
     */
    private boolean hasLockPassword = false;
    /**
     * Open state of the right menu. Only toggleSlideMenu flips it; onTouch, onFling and
     * checkGuidePage read it.
     */
    public boolean menuOpen = false;

    /**
     * Request code for the plan subscribe screen opened from dialog mode 1. It is matched by case
     * 101 in onActivityResult.
     */
    private final int requestCode = 101;

    /**
     * Set by the positive buttons of the backup dialogs just before they leave this screen.
     * onPauseHook consumes it and toggles the menu once.
     */
    private boolean needRefreshOnResume = false;

    public SafeboxFragment() {
        // All field initializers, including handler declared further down, run before this body,
        // so the receiver gets a non-null handler. It also gets this fragment as its
        // VaultActionListener.
        cloudReceiver = new CloudReceiver(getActivity(), this, handler);

        // Handles the three actions that registerActionReceiver subscribes to.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU".equals(intent.getAction())) {
                    // Passes false so the main slide-menu broadcast is not sent again; only this
                    // fragment's menu state changes.
                    toggleSlideMenu(false);
                } else if ("action_guide_page_vault_view_change".equals(intent.getAction())) {
                    // Marks the guide as seen, restores the main view and menu, then releases the
                    // guide controller's views if one exists.
                    setGuideShown();
                    hideGuidePage();
                    if (guidePageHelper != null) {
                        guidePageHelper.clearViews();
                    }
                } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX"
                        .equals(intent.getAction())) {
                    // Reruns the recovery check, which may open the pickup screen.
                    checkCloudRecover();
                }
            }
        };
    }

    public static SafeboxFragment newInstance() {
        SafeboxFragment fragment = new SafeboxFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.main_safe_box, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initViews must run before updateBackupNewState, which sets the badge and
        // dot it looks up. initModelAndMenu sets userConfig and progressDialog before anything
        // reads them, and the receiver is registered last, once the views exist.
        super.onActivityCreated(savedInstanceState);
        initViews();
        updateBackupNewState();
        initGestureDetector();
        initModelAndMenu();
        checkPremiumPurchase();
        initAlbums();
        registerActionReceiver();
    }

    /**
     * Opens the pickup screen with request 0 only when the recover flag is set and a vault type is
     * stored. If the flag is set but the vault type is empty, cloudRestoreAlert is left as it
     * was.
     */
    private void checkCloudRecover() {
        // The recover flag and the stored vault type must both be present to open the pickup
        // screen.
        boolean isInCloudRecover = SettingDao.getBooleanSetting(PreferenceKeys.cloudRecoverKey, getActivity());
        String vT = CloudPackageSettings.getVaultType(getActivity());
        if (isInCloudRecover && !StringUtil.isEmpty(vT)) {
            // Records addedSomethingInVault before the pickup screen opens. The pickup result
            // returns through onActivityResult case 0.
            SettingDao.saveSetting(GuideKeys.addedSomethingInVault, true, getActivity());
            if (userConfig != null) {
                userConfig.cloudRestoreAlert = false;
            }
            Intent intent = new Intent(getActivity(), CloudRecoverPickupActivity.class);
            startActivityForResult(intent, 0);
        }
        // With the flag cleared, the restore alert is switched off too.
        if (!isInCloudRecover && userConfig != null) {
            userConfig.cloudRestoreAlert = false;
        }
    }

    /**
     * Makes sure the current user has a default album of type 1 and one of type 4, named Default
     * Album and Default Video Album. Matching thumbnail and temp folders are created with each new
     * album, and per-user temp and document folders on every call.
     */
    private void initAlbums() {
        // Type 1 and type 4 are checked independently, so a missing video album is created even
        // when the photo album exists.
        boolean hasPhotoAlbum = AlbumDao.hasDefaultAlbum(getActivity(), 1);
        int ownerId = AppDataManager.peekInstance().getCurrentUserId();
        if (!hasPhotoAlbum) {
            Album album = new Album();
            album.albumName = "Default Album";
            album.albumType = 1;
            // The new album belongs to the current user id and is flagged as the default.
            album.authorityId = ownerId;
            album.defaultFlag = 1;
            AlbumDao.insertAlbum(album, getActivity());
            String path = StoragePaths.hiddenThumbnailsDir;
            // The directory is created only when missing; an existing one is left untouched.
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        }

        if (!AlbumDao.hasDefaultAlbum(getActivity(), 4)) {
            Album album = new Album();
            album.albumName = "Default Video Album";
            album.albumType = 4;
            album.authorityId = ownerId;
            album.defaultFlag = 1;
            AlbumDao.insertAlbum(album, getActivity());
            String path = StoragePaths.hiddenVideoThumbnailsDir;
            String tmpPath = StoragePaths.videoTempDir;
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            if (!new File(tmpPath).exists()) {
                new File(tmpPath).mkdirs();
            }
        }

        // Run on every call, whether or not any album was created.
        DatabaseBackupManager.createTempDirs(ownerId);
        DatabaseBackupManager.createDocumentDirs(ownerId);
    }

    private void initViews() {
        // Reads the display width, which becomes the main view's fixed width further down.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        View view = getView();
        guidePageStub = (ViewStub) view.findViewById(R.id.guide_page_stub);
        mainView = (LinearLayout) view.findViewById(R.id.safebox_main_view);
        // The top-right menu layout is given the menu button through setBtn, and both are wired to
        // this fragment's onClick.
        topRightMenu = (ClickRightMenuRelativelayout) mainView.findViewById(R.id.safebox_top_right_menu_layout);
        Button button = (Button) mainView.findViewById(R.id.safebox_top_menu_btn);
        button.setOnClickListener(this);
        topRightMenu.setBtn(button);
        topRightMenu.setOnClickListener(this);
        rightMenu = (LinearLayout) view.findViewById(R.id.safebox_right_menu);
        rightMenu.setOnTouchListener(this); // 滑动打开菜单使用

        helpLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_help_relativelayout);
        helpLayout.setOnClickListener(this);

        lockLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_lock_relativelayout);
        lockLayout.setOnClickListener(this);

        backupLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_backup_relativelayout);
        backupLayout.setOnClickListener(this);
        backupNewView = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_new_imageview);
        backupTextView = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_textview);
        backupProgressLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progress_relativelayout);
        backupProgressText = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progress_nums_textview);
        backupProgressBar = (ChatTalkSeekBar) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progressbar);
        // The bar's range is 0 to 100, matching the clamped percentage that setBackupProgress
        // writes.
        backupProgressBar.setMax(100);
        prepareDataBar = (ProgressBar) rightMenu.findViewById(R.id.safebox_rightmenu_backup_prepare_data_pb);

        photoTab = (TextView) mainView.findViewById(R.id.tv_safebox_photo);
        photoTab.setOnClickListener(this);
        videoTab = (TextView) mainView.findViewById(R.id.tv_safebox_video);
        videoTab.setOnClickListener(this);
        documentTab = (TextView) mainView.findViewById(R.id.tv_safebox_document);
        documentTab.setOnClickListener(this);
        audioTab = (TextView) mainView.findViewById(R.id.tv_safebox_audio);
        audioTab.setOnClickListener(this);
        noteTab = (TextView) mainView.findViewById(R.id.tv_safebox_note);
        noteTab.setOnClickListener(this);
        passwordTab = (TextView) mainView.findViewById(R.id.tv_safebox_password);
        passwordTab.setOnClickListener(this);
        lockHideAppTab = (TextView) mainView.findViewById(R.id.tv_safebox_lock_hide_app);
        lockHideAppTab.setOnClickListener(this);

        setButton = (Button) mainView.findViewById(R.id.safebox_set_btn);
        setButton.setOnClickListener(this);

        menuButton = (Button) mainView.findViewById(R.id.safebox_menu_btn);
        menuButton.setOnClickListener(this);
        // The vault app variant shows the set and menu buttons; any other variant shows the
        // top-right slide menu instead.
        if (AppPackageUtil.isVaultApp(getActivity())) {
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

        // Fixing the main view's width at the screen width pushes the right menu past the screen
        // edge until toggleSlideMenu sets a negative left margin.
        mainLayoutParams = (LinearLayout.LayoutParams) mainView.getLayoutParams();
        rightMenuLayoutParams = (LinearLayout.LayoutParams) rightMenu.getLayoutParams();
        mainLayoutParams.width = screenWidth;
        rightMenuWidth = rightMenuLayoutParams.width;

        // Touch listeners on these four tabs let a tap close an open menu before any click fires;
        // see onTouch.
        videoTab.setOnTouchListener(this);
        audioTab.setOnTouchListener(this);
        passwordTab.setOnTouchListener(this);
        lockHideAppTab.setOnTouchListener(this);
        topRightRedDot = (ImageView) mainView.findViewById(R.id.safebox_top_right_red_dot);

        topLayout = (RelativeLayout) mainView.findViewById(R.id.safebox_top_relativelayout);
        // Touches on the top bar go to the gesture detector, where a left-to-right fling closes
        // the menu.
        topLayout.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a finished backup does not show the completion dialog, because
        // handleBackupState checks this flag before dialog mode 6.
        BackupNotification.backupNotified = false;
        // Also shows the backup entry as idle through showBackupIdle.
        disableBackupFlag();
    }

    private void checkPremiumPurchase() {
        // if premium features are recorded as purchased, set the purchase state
        if (AppPackageUtil.isVaultApp(getActivity()) && !PremiumFeatures.isAnyPurchasedExt()) {
            // Exceptions from reading or writing the purchase settings are printed and dropped, so
            // a settings failure does not stop the screen from starting.
            try {
                // When the stored setting reads 0, the matching purchase flag is written. The old
                // and new premium keys are checked independently of each other.
                int dbState = PremiumFeatures.getIntSetting("CM_AND_IAP_PREMIUM_FEATURES_PART1");
                if (dbState == 0) {
                    Logger.log("SafeboxFragment", "db show premium has purchased, so need to set");
                    PremiumFeatures.setFeaturePurchased(true, getActivity(),
                            "PremiumPart1FeatursPurchase");
                }
                dbState = PremiumFeatures.getIntSetting("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
                if (dbState == 0) {
                    Logger.log("SafeboxFragment", "db show NEW premium has purchased, so need to set");
                    PremiumFeatures.setFeaturePurchased(true, getActivity(),
                            "NewPremiumPart1FeatursPurchase");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps are dropped before any screen is opened.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        // One Intent is shared by most branches, which only set a class and extras. The master
        // password and backup branches build their own.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.set_master_password_relative: {
                Intent masterPasswordIntent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
                masterPasswordIntent.putExtra("showCloseBtn", true);
                startActivity(masterPasswordIntent);
                AnalyticsReporter.sendEvent(getActivity(), "master password",
                        "click red text guide from safeboxactivity", null, 0L);
                break;
            }

            case R.id.tv_safebox_photo:
                // In the Cmn app variant without premium, the six content tabs show the premium
                // tip instead of opening. The lock/hide app tab has no such gate.
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                // Opening any tab marks the vault guide as seen, so checkGuidePage will not show
                // it again.
                setGuideShown();
                // The photo and video tabs open the same albums screen and differ only in the
                // currentId extra.
                intent.putExtra("currentId", "hidden");
                intent.putExtra("dropbox", 1);
                intent.setClass(getActivity(), AlbumsActivity1.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_video:
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                setGuideShown();
                intent.putExtra("currentId", "visible");
                intent.putExtra("dropbox", 1);
                intent.setClass(getActivity(), AlbumsActivity1.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_document:
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                setGuideShown();
                intent.setClass(getActivity(), PrivateDocumentActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_audio:
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                setGuideShown();
                intent.setClass(getActivity(), RecordListActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_note:
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                setGuideShown();
                intent.setClass(getActivity(), NoteActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_password:
                if (AppPackageUtil.isCmnApp(getActivity()) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(getActivity());
                    return;
                }
                setGuideShown();
                intent.setClass(getActivity(), PasswordManagerActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_safebox_lock_hide_app:
                setGuideShown();
                intent.setClass(getActivity(), AppLockManagerActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_top_menu_btn:
                // Opening the menu also refreshes the backup entry, so a backup already running in
                // the service shows its state.
                toggleSlideMenu(true);
                // need to set backup state on menu
                refreshBackupState();
                break;

            case R.id.safebox_menu_btn:
                intent.setClass(getActivity(), VaultMenuActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_set_btn:
                intent.setClass(getActivity(), SafeBoxSettingActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_rightmenu_help_relativelayout:
                // The help and lock entries close the menu, with a broadcast, before opening their
                // screens.
                toggleSlideMenu(true);
                intent.setClass(getActivity(), TipsTricksActivity.class);
                startActivity(intent);
                break;

            case R.id.safebox_rightmenu_lock_relativelayout:
                toggleSlideMenu(true);
                // intent setting lock
                setGuideShown();
                // Element 4 of the lock info array being non-empty is what marks a lock password
                // as present.
                String userIds[] = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(),
                        getActivity());
                if (!StringUtil.isEmpty(userIds[4])) {
                    hasLockPassword = true;
                }
                // The alert screen is shown once only. The flag defaults to true and is cleared on
                // first use, so a user without a password sees SetLockAlertActivity on the first
                // click and SetLockActivity after that.
                boolean showSetLockAlert = PreferenceKeys.getBooleanDefaultTrue(
                        PreferenceKeys.clickInDotLockViewFlag, getActivity());
                if (showSetLockAlert && !hasLockPassword) {
                    PreferenceKeys.putBoolean2(PreferenceKeys.clickInDotLockViewFlag, false, getActivity());
                    intent.setClass(getActivity(), SetLockAlertActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(getActivity(), SetLockActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.safebox_rightmenu_backup_relativelayout: {
                setGuideShown();
                // The first backup click hides the "New" badge and red dot for good by saving the
                // hide setting.
                if (backupNewView.getVisibility() == View.VISIBLE) {
                    SettingDao.saveSetting(
                            "SafeBox_Right_Menu_Backup_New_Hide", true,
                            getActivity());
                    backupNewView.setVisibility(View.GONE);
                    topRightRedDot.setVisibility(View.GONE);
                }
                // A recover alert that was shown without its restore alert blocks the backup, and
                // the restore-not-finished dialog is shown instead.
                if (BackupUtils.isRecoverAlertShown(getActivity()) && !BackupUtils.isRestoreAlertShown(getActivity())) {
                    BackupUtils.showRestoreNotFinishedDialog(getActivity());
                    return;
                }
                // get cloud package state
                boolean hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, getActivity());
                // Reloads the plan id here, since it may have changed since onResume.
                vaultType = CloudPackageSettings.getVaultType(getActivity());
                // if SuperPassword is enabled
                if (SuperPassword.isSuperPasswordEnabled()) {
                    // With the super password enabled, only a linked email is required before
                    // going on.
                    if (StringUtil.isEmpty(userAccount)) {
                        intent = new Intent(getActivity(), GuidePageLinkEmailActivity.class);
                        startActivity(intent);
                        return;
                    }
                } else {
                    // Without the super password path, both the stored super-password setting and
                    // a plan are needed; otherwise the cloud storage guide opens with everyShow
                    // set.
                    if (!hasSuperPassword || StringUtil.isEmpty(vaultType)) {
                        intent = new Intent(getActivity(), GuidePageCloudStorageActivity.class);
                        intent.putExtra("everyShow", true);
                        startActivity(intent);
                        dismissDialog();
                        return;
                    }
                }
                // The cloud URL and encryption key are both needed for a backup. The key is kept
                // in StorageConstants.cloudEncryptValue, where other code can read it.
                String cloudSpaceUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, getActivity());
                StorageConstants.cloudEncryptValue = SettingDao.getSetting(StorageConstants.cloudEncryptKeyKey, getActivity());
                if (!StringUtil.isEmpty(cloudSpaceUrl) && !StringUtil.isEmpty(StorageConstants.cloudEncryptValue)) {
                    // Copies the account and URL into StorageConstants.emptyTextB and emptyTextA
                    // before any backup path runs.
                    StorageConstants.emptyTextB = userAccount;
                    StorageConstants.emptyTextA = cloudSpaceUrl;

                    if (!StringUtil.isEmpty(vaultType)) {
                        // Checks run in a fixed order: time left, plan id, service state, upload
                        // state, restore state, then startCloudBackup. The first failing check
                        // decides which dialog is shown.
                        long timeLeft = CloudPackageSettings
                                .getTimeValue(getActivity(), PreferenceKeys.cloudPackageLeftTimeKey);
                        // if vault expired
                        if (timeLeft <= 0) {
                            // Zero or negative time left counts as expired and gives dialog mode
                            // 2.
                            showBackupDialog(2, "");
                            return;
                        }

                        // These two plan ids cannot back up and get the upgrade dialog (mode 1);
                        // any other non-empty plan goes on.
                        if (!"CM_AND_IAP_BASIC_VAULT".equals(vaultType)
                                && !"CM_AND_IAP_STANDARD_VAULT".equals(vaultType)) {
                            // A service backupState of 6 gives dialog mode 3.
                            if (coreService != null && 6 == coreService.backupState) {
                                showBackupDialog(3, "");
                                return;
                            }
                            // Upload states 2 to 4 give mode 7 here, before isDbNotReady is asked,
                            // so they never reach mode 4.
                            if (isVaultStatusBlocked()) {
                                showBackupDialog(7, "");
                                return;
                            }
                            if (isDbNotReady()) {
                                showBackupDialog(4, "");
                                return;
                            }
                            startCloudBackup();
                        } else { // unsupported cloud plan, alert to upgrade
                            showBackupDialog(1, "");
                        }
                    } else { // no cloud plan, show subscribe page
                        intent = new Intent(getActivity(), CloudPlanSubscribeActivity.class);
                        startActivity(intent);
                    }
                } else { // cloud space url or encrypt key missing, verify the stored key
                    // Verification runs only when a secure string is stored.
                    final String loadKey = SecureStorageHelper.loadSecureString(getActivity());
                    // The loading dialog is shown before verification. A false result reports
                    // error 16, the same code used when no key is stored.
                    if (null != loadKey) {
                        showLoading();
                        CloudKeyVerifier cloudVerify = new CloudKeyVerifier(getActivity(), handler, userAccount);
                        boolean result = cloudVerify.verifyKeys(loadKey);
                        if (!result) { // random key null . dialog again .Let user set
                            // again
                            Logger.log("SafeboxFragment", "random key null . dialog again .Let user set again");
                            MasterPasswordDialogs.showLoginError(16, getActivity(), null);
                        }

                    } else {
                        MasterPasswordDialogs.showLoginError(16, getActivity(), null);
                    }
                }

                break;
            }
        }
    }

    /**
     * Starts the download thread only when all three checks are false. For example, upload state
     * 5, restore state 6 and message-backup state 0 start it, while a message-backup state of 9
     * falls to its default of true and the method returns without a dialog.
     */
    private void startCloudBackup() {
        boolean vaultUploadOn = isVaultFeatureEnabled();
        boolean vaultDownOn = isDbStateInvalid();
        boolean shouldCheck = isServerCheckNeeded();
        if (!vaultUploadOn && !vaultDownOn && !shouldCheck) {
            showLoading(); // show dialog
            CloudDownloadThread downloadThread = new CloudDownloadThread(handler, getActivity(), progressDialog);
            downloadThread.start();
        }
    }

    private boolean isDbNotReady() {
        boolean showUploadProcess = true;
        // The restore state comes from a separate settings database at cloudTempDir plus kexin.db,
        // read through SettingTable. The upload state comes from SettingDao.
        int dbStatus = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir + "kexin.db");
        // Returns false only when the restore state is 0, 6 or 9 and the upload state is 0, 5 or
        // 7. For example, restore 9 with upload 7 gives false, while restore 1 gives true whatever
        // the upload state is.
        if (dbStatus == 0 || dbStatus == 6 || dbStatus == 9) {
            dbStatus = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, getActivity());
            if (dbStatus == 0 || dbStatus == 5 || dbStatus == 7) {
                showUploadProcess = false;
            }
        }
        return showUploadProcess;
    }

    private boolean isVaultStatusBlocked() {
        boolean isBlock = false;
        // Upload states 2, 3 and 4 count as blocked; every other value does not.
        int vaultStatus = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, getActivity());
        if (2 == vaultStatus || 3 == vaultStatus || 4 == vaultStatus) {
            isBlock = true;
        }
        return isBlock;
    }

    /**
     * Needs initViews to have run, since it changes mainLayoutParams. With a rightMenuWidth of
     * 300, opening sets leftMargin to -300, moving the main view left so the menu comes into view;
     * closing sets it back to 0.
     */
    public void toggleSlideMenu(boolean sendBc) {
        if (sendBc) {
            // Broadcasts the main slide-menu action first when asked, so other screens can follow
            // the menu change.
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU", getActivity());
        }
        if (menuOpen) {
            menuOpen = false;
            mainLayoutParams.leftMargin = 0;
            mainView.setLayoutParams(mainLayoutParams);
        } else {
            menuOpen = true;
            mainLayoutParams.leftMargin = -rightMenuWidth;
            mainView.setLayoutParams(mainLayoutParams);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes from the cloud recover pickup screen, and 101 from the plan subscribe
        // screen.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // Expects result data to be present whenever the result is RESULT_OK. Types 1
                    // and 3 clear the recover flag, and only type 1 opens the restore screen. Any
                    // other type keeps the flag, so checkCloudRecover can open the pickup screen
                    // again.
                    int type = data.getIntExtra("type", -1);
                    if (type == 1) {
                        SettingDao.saveSetting(PreferenceKeys.cloudRecoverKey, false, getActivity());
                        Intent intent = new Intent(getActivity(), CloudRestoreOperationActivity.class);
                        startActivity(intent);
                    } else if (type == 3) {
                        SettingDao.saveSetting(PreferenceKeys.cloudRecoverKey, false, getActivity());
                    }
                }
                break;
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // After subscribing, the operation choice screen opens only if a plan id is
                    // now stored.
                    String savedVaultType = getSavedVaultType();
                    if (!StringUtil.isEmpty(savedVaultType)) {
                        Intent intent = new Intent(getActivity(), CloudOperationChooseActivity.class);
                        intent.putExtra("productId", savedVaultType);
                        startActivity(intent);
                    }

                }
                break;

            default:

                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide check runs first, so the guide can cover the main view before the backup entry
        // is refreshed.
        checkGuidePage();
        if (!GuideManager.shouldShowBuyNumberGuide(getActivity()) && masterPasswordLayout != null) {
            masterPasswordLayout.setVisibility(View.GONE);
        }
        // The plan id must be fresh before refreshBackupState, because isPremiumVault reads it.
        vaultType = CloudPackageSettings.getVaultType(getActivity());
        refreshBackupState();
        // Lets a finished backup show its completion dialog while the fragment is resumed; onPause
        // clears this again.
        BackupNotification.backupNotified = true;
    }

    private void updateBackupNewState() {
        // The saved hide setting controls the badge and the top-right red dot together.
        if (SettingDao.getBooleanSetting(
                "SafeBox_Right_Menu_Backup_New_Hide",
                getActivity())) {
            backupNewView.setVisibility(View.GONE);
            topRightRedDot.setVisibility(View.GONE);
        } else {
            backupNewView.setVisibility(View.VISIBLE);
            topRightRedDot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down keeps the detector receiving the rest of the gesture, so onFling
        // can fire.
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
        // A fling needs both events. It counts only when it moves more than 60 px horizontally,
        // less than 60 px vertically, and faster than 60 px/s. For example, x going from 100 to
        // 250 with 10 px of vertical drift is a left-to-right fling that closes an open menu.
        if (e1 != null && e2 != null) {
            float y = Math.abs(e1.getY() - e2.getY());
            if (e1.getX() - e2.getX() > 60 && y < 60 && Math.abs(velocityX) > 60) {
                // from right to left, do nothing
                if (menuOpen) {

                } else {

                }

            } else if (e2.getX() - e1.getX() > 60 && y < 60 && Math.abs(velocityX) > 60) {
                // from left to right, close the open slide menu
                if (menuOpen) {
                    // Closes the menu and broadcasts the change.
                    toggleSlideMenu(true);
                } else {

                }
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Starts as consumed, so the touch is handled here unless a branch below clears it.
        boolean result = true;

        // A touch-down on one of these four tabs while the menu is open only closes the menu.
        // Returning true stops the tab's own click. With the menu closed it returns false, so the
        // tab clicks as usual.
        if ((v == videoTab || v == audioTab || v == lockHideAppTab || v == passwordTab)
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (menuOpen) {
                toggleSlideMenu(true);
            } else {
                result = false;
            }
        } else {
            // Every other touch, including the tabs' later events, is handed to the gesture
            // detector, and its result is returned.
            result = gestureDetector.onTouchEvent(event);
        }
        return result;
    }

    private void initGestureDetector() {
        // Uses this fragment as the listener, so onDown and onFling above receive the detected
        // gestures.
        gestureDetector = new GestureDetector(this);
    }

    private void initModelAndMenu() {
        // Takes the shared app data and creates the loading dialog; both are needed by backup
        // handling and the receivers.
        userConfig = AppDataManager.peekInstance();
        progressDialog = new LoadingDialog(getActivity());

    }

    private void registerCloudReceiver() {
        // Subscribes to the four cloud actions handled by CloudReceiver. It is registered in
        // onStart and unregistered in onStop.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        // From Android 13 the receiver is registered as not exported. Older versions instead
        // require senders to hold the app's dynamic-receiver permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(cloudReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(cloudReceiver, intentFilter,
                    BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private void registerActionReceiver() {
        // Registered once per activity creation with no export flags or permission, and
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU");
        intentFilter.addAction("action_guide_page_vault_view_change");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
        getActivity().registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onPauseHook() {
        super.onPauseHook();
        // Consumes the flag set by a dialog button, so the menu toggles, with a broadcast, only
        // once per departure.
        if (needRefreshOnResume) {
            needRefreshOnResume = false;
            toggleSlideMenu(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration order: the cloud receiver, then the Jucore callback, which posts to
        // handler, then the service connection and binding. onStop reverses each step.
        registerCloudReceiver();
        jucore = Jucore.getInstance();
        instCallback = new ClientInstCallback(getActivity());
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
        initServiceConnection();
        bindCoreService();
        // The account is reread on every start, so an email linked on another screen is seen when
        // the user comes back.
        userAccount = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the handler from the service before unbinding, so no backup messages reach this
        // fragment after it stops.
        if (coreService != null) {
            coreService.setCallbackHandler(null);
        }
        if (cloudReceiver != null) {
            getActivity().unregisterReceiver(cloudReceiver);
        }
        unbindCoreService();
        // Unregisters only if Jucore's current client instance is still this fragment's callback.
        if (jucore.getClientInstance() == instCallback) {
            jucore.unRegistInstCallback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed so that destroy can finish.
        try {
            if (actionReceiver != null) {
                getActivity().unregisterReceiver(actionReceiver);
            }
        } catch (Exception ex) {
        }
    }

    private void initServiceConnection() {
        serviceIntent = new Intent(getActivity(), CMCoreService.class);
        // The intent carries CloudOperationClass as its data part.
        Uri serviceData = Uri.parse("CloudOperationClass");
        serviceIntent.setData(serviceData);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Binders of other types are ignored, leaving coreService as it was.
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) service;
                    // An existing service reference is kept; only the first connection sets it.
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }
                    // The service reports backup state and progress to handler as messages 401,
                    // 402 and 403.
                    if (coreService != null) {
                        // set handler for service
                        coreService.setCallbackHandler(handler);
                    }

                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Disconnection is only logged; coreService keeps its last value.
                Logger.log("SafeboxFragment", "service connection disconnected");
            }
        };

    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // Binds through the application context with BIND_AUTO_CREATE. unbindCoreService must
            // use that same context for the unbind to match.
            getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
        }
    }

    public void dismissDialog() {
        // Skips the dismiss when the dialog is not showing or the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showLoading() {
        // Does not show a second time, or show on a finishing activity.
        if (progressDialog != null && !progressDialog.isShowing() && !getActivity().isFinishing()) {
            progressDialog.show();
        }
    }

    private CloudReceiver cloudReceiver;
    BroadcastReceiver actionReceiver;
    /**
     * Last dialog created by showBackupDialog. Only mode 6 dismisses the previous one before
     * replacing it; the other modes just overwrite the reference.
     */
    MessageDialog alertDialog = null;
    /**
     * The no-argument Handler uses the Looper of the thread that creates the fragment. The
     * service, CloudReceiver, the Jucore callback, CloudKeyVerifier and the download thread all
     * post to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving while the fragment is being removed or has no activity are
            // dropped, since every branch needs the activity.
            if (isRemoving() || getActivity() == null) {
                return; // already detached
            }
            switch (msg.what) {
                case 16: { // verify timeout
                    MessageDialog verifyTimeOutMd = new MessageDialog(
                            getActivity());
                    verifyTimeOutMd.setTitle(R.string.timeout_title);
                    verifyTimeOutMd.setMessage(R.string.timeout_content);
                    verifyTimeOutMd.setSinglePositiveButton(
                            R.string.ok, null);
                    verifyTimeOutMd.show();
                    break;
                }
                // Marks a backup as running even without a service, but the state bundle is
                // handled only when coreService is set.
                case 401: { // backup state changed
                    enableBackupFlag();
                    if (coreService != null) {
                        dismissDialog();
                        Bundle data = msg.getData();
                        handleBackupState(data);
                    }

                    break;
                }
                // Progress and part-number messages close the loading dialog first. Both are
                // handled even when coreService is null; onBackupProgressUpdate returns early in
                // that case.
                case 402: { // backup progress changed
                    Bundle data = msg.getData();
                    dismissDialog();
                    onBackupProgressUpdate(coreService, data);
                    break;
                }
                case 403: { // backup part number
                    Bundle data = msg.getData();
                    dismissDialog();
                    saveBackupPartNo(coreService, data);
                    break;
                }
                // Message 601 only closes the loading dialog, and 602 only logs.
                case 601:
                    dismissDialog();
                    break;
                case 602:
                    Logger.log("SafeboxFragment", "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                // Messages 11 and 12 both close the loading dialog and try to start the backup.
                case 11:
                    dismissDialog();
                    startBackup();
                    break;
                case 12:
                    dismissDialog();
                    startBackup();
                    break;

            }

        }
    };

    /**
     * Mode picks one of the fixed dialogs: 1 upgrade plan, 2 expired, 3 and 7 open backup details,
     * 4 warns that a backup is running, 5 low space with detail as the size text, 6 completed, 15
     * network error. Any other mode shows nothing.
     */
    public void showBackupDialog(int mode, String detail) {
        String productId;
        switch (mode) {
            case 1:
                // The plan id is copied at dialog creation time, so the upgrade button sends the
                // id that was current when the dialog opened.
                productId = vaultType;
                alertDialog = new MessageDialog(getActivity());
                alertDialog
                        .setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog
                        .setMessage(getResources()
                                .getString(
                                        R.string.Key_6656_update_plan));
                alertDialog.setPositiveButton(R.string.Key_6667_upgrade_now,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Flags the menu toggle for onPauseHook, then opens the subscribe
                                // screen whose result comes back as request 101.
                                needRefreshOnResume = true;
                                Intent intent = new Intent(getActivity(),
                                        CloudPlanSubscribeActivity.class);
                                intent.putExtra("productId", productId);
                                startActivityForResult(intent, requestCode);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 2:
                alertDialog = new MessageDialog(getActivity());
                alertDialog
                        .setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog
                        .setMessage(getResources()
                                .getString(
                                        R.string.Key_6663_online_vault_expired));
                alertDialog.setPositiveButton(R.string.Key_6071_check,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // As in mode 1, the menu toggle is flagged before the expired-plan
                                // screen opens.
                                needRefreshOnResume = true;
                                Intent intent = new Intent(getActivity(),
                                        CloudBackupExpiredActivity.class);
                                startActivity(intent);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 3:
                alertDialog = new MessageDialog(getActivity());
                alertDialog.setTitle(R.string.warning);
                alertDialog
                        .setMessage(getResources()
                                .getString(
                                        R.string.Key_6657_backup_not_finish));
                alertDialog.setPositiveButton(R.string.Key_6071_check,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens backup details with fromAlbum set; mode 7 below does the
                                // same.
                                needRefreshOnResume = true;
                                Intent intent = new Intent(getActivity(),
                                        CloudBackupOperationActivity.class);
                                intent.putExtra("fromAlbum", true);
                                startActivity(intent);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;

            case 4:
                alertDialog = new MessageDialog(getActivity());
                alertDialog.setTitle(R.string.warning);
                alertDialog
                        .setMessage(getResources()
                                .getString(
                                        R.string.Key_6670_backup_running));
                alertDialog.setSinglePositiveButton(
                        R.string.pwd_confirm, null);
                alertDialog.show();
                break;
            case 5:
                alertDialog = new MessageDialog(getActivity());
                alertDialog
                        .setTitle(R.string.Key_6328_low_free_space);
                // detail fills the placeholder in the low-space message. startBackup passes the
                // formatted vault size.
                alertDialog
                        .setMessage(getString(
                                R.string.Key_6276_device_low_space_when_backup,
                                detail));
                alertDialog.setSinglePositiveButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            case 6:
                // Closes the previous backup dialog, if it is still showing, so the completion
                // notice is not stacked on top of it.
                if (alertDialog != null && alertDialog.isShowing() && !getActivity().isFinishing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(getActivity());
                alertDialog
                        .setTitle(R.string.Key_6284_backup_completed);
                alertDialog
                        .setMessage(getString(
                                R.string.Key_6662_successfully_backup));
                alertDialog.setSinglePositiveButton(
                        R.string.pwd_confirm, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            case 7:
                alertDialog = new MessageDialog(getActivity());
                alertDialog
                        .setTitle(R.string.Key_6658_backup_is_running);
                alertDialog
                        .setMessage(getResources()
                                .getString(
                                        R.string.Key_6659_see_backup_details));
                alertDialog.setPositiveButton(R.string.Key_6071_check,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                needRefreshOnResume = true;
                                Intent intent = new Intent(getActivity(),
                                        CloudBackupOperationActivity.class);
                                intent.putExtra("fromAlbum", true);
                                startActivity(intent);
                            }
                        }
                );
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 15:
                alertDialog = new MessageDialog(getActivity());
                alertDialog.setTitle(R.string.net_error_title2);
                alertDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                alertDialog.setSinglePositiveButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;

            default:
                break;
        }
    }

    private String getSavedVaultType() {
        return CloudPackageSettings.getVaultType(getActivity());
    }

    private boolean isVaultFeatureEnabled() {
        // call setting table to get value
        boolean returnValue = true;
        // Upload states 1, 2, 3, 4, 6 and 7 return true. States 0 and 5 and any unknown value
        // return false.
        int vuState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, getActivity());
        switch (vuState) {
            case 0:
            case 5:
                returnValue = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                returnValue = true;
                break;
            default:
                returnValue = false;
        }
        return returnValue;
    }

    private boolean isDbStateInvalid() {
        boolean btn = true;
        // Restore states 1 to 5 return true. States 0, 6 and 7 and any unknown value return false.
        // This set differs from isDbNotReady's, so a restore state of 9 is false here and also
        // passes isDbNotReady's first check.
        int dbState = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir + "kexin.db");
        switch (dbState) {
            case 0:
            case 6:
            case 7:
                btn = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                btn = true;
                break;
            default:
                btn = false;
        }
        return btn;
    }

    private boolean isServerCheckNeeded() {
        boolean result = false;
        // Message-backup states 0, 6 and 7 return false. Every other value, including unknown
        // ones, returns true.
        int dbState = SettingDao.getIntSetting(PreferenceKeys.msgBackupStateKey, getActivity());
        switch (dbState) {
            case 0:
            case 7:
            case 6:
                result = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                result = true;
                break;
            default:
                result = true;
        }
        return result;
    }

    // part number of the running backup upload
    private int partIndex = 0;

    private void startBackup() {
        Logger.log("SafeboxFragment", "click in start backup");
        // Without a bound service nothing starts and no dialog is shown.
        if (coreService == null) {
            Logger.log("SafeboxFragment", "mService null");
            return;
        } else {
            Logger.log("SafeboxFragment", "mService.backUpProcessState = " + coreService.backupState);
        }
        // Only service state 0 can start a backup; states 2 to 4 give dialog mode 7, and any other
        // state does nothing.
        switch (coreService.backupState) {
            case 0: {
                // A connectState of 2 is the only value that lets the backup go ahead; anything
                // else gives the network dialog.
                if (userConfig.connectState != 2) {
                    // show network
                    // unusable
                    showBackupDialog(15, "");
                    Logger.log("SafeboxFragment", "not on line");
                } else {
                    showLoading(); // show dialog
                    // Resets the high-water mark, so progress from an earlier run cannot hold the
                    // new bar at an old value.
                    lastProgress = 0;
                    // The size of the whole root directory is the amount of free space required.
                    // When it does not fit, the low-space dialog shows that size and the loading
                    // dialog is closed.
                    long vaultSize = PrivateNumberUtils
                            .getPathSize(StoragePaths.rootDir);
                    if (!BackupUtils.hasFreeSpaceFor(getActivity(), vaultSize)) {
                        Logger.log("SafeboxFragment", "have no free size");
                        showBackupDialog(5,
                                BackupUtils.formatFileSize(
                                        getActivity(), vaultSize));
                        dismissDialog();
                    } else { // have free size, start backup
                        // On success the loading dialog stays up until a service message (401, 402
                        // or 403) closes it.
                        showBackupProgress();
                        if (coreService == null) {
                            Logger.log("SafeboxFragment", "mService null");
                            return;
                        }
                        AnalyticsReporter.sendEvent(getActivity(), "Cloud Storage", "manual_backup_start", null, 0L);
                        Logger.log("SafeboxFragment", "click in BTL_STATUS_NONE");
                        // A manual backup starts from part 1.
                        int partNumber = 1;
                        coreService.startBackup(partNumber);
                    }
                }
            }
            break;
            case 2:
            case 3:
            case 4: {
                showBackupDialog(7, "");
            }
            break;
        }
    }

    private void showBackupProgress() {
        // Shows the text and the preparing spinner and hides the percentage layout; used when a
        // backup is about to start.
        backupTextView.setVisibility(View.VISIBLE);
        prepareDataBar.setVisibility(View.VISIBLE);
        backupProgressLayout.setVisibility(View.GONE);
    }

    private void showBackupPreparing() {
        // Shows the percentage layout and hides the text and spinner; handleBackupState uses it
        // for state 2.
        backupTextView.setVisibility(View.GONE);
        prepareDataBar.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.VISIBLE);
    }

    private void showBackupIdle() {
        // Shows only the text, the entry's resting look.
        backupTextView.setVisibility(View.VISIBLE);
        prepareDataBar.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.GONE);
    }

    private void refreshBackupState() {
        // Acts only for the two premium plan ids with a bound service.
        if (isPremiumVault() && coreService != null) {
            // Service states 0, 6 and 7 reset the widgets to idle. Any other state only sets
            // backupRunning and leaves the widgets as they are.
            if (coreService.backupState == 0
                    || 6 == coreService.backupState
                    || 7 == coreService.backupState) {
                showBackupIdle();
            } else {
                enableBackupFlag();
            }
        }
    }

    private boolean isPremiumVault() {
        // Only these two plan ids show live backup state in the menu.
        if ("CM_AND_IAP_PREMIUM_VAULT".equals(vaultType) || "CM_AND_IAP_SUPER_VAULT".equals(vaultType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Highest progress shown so far in the current run, in KB, so the bar does not move backward
     * when a smaller value arrives.
     */
    private long lastProgress = 0;

    private void handleBackupState(Bundle b) {
        // Ignored for a null bundle or a non-premium plan. Only states 2 and 5 change anything.
        if (b == null || !isPremiumVault())
            return;
        int newState = b.getInt("state");
        switch (newState) {
            case 2:
                // State 2 switches to the percentage view, restarts the part count at 0 and draws
                // the bundle's sizes.
                showBackupPreparing();
                partIndex = 0;
                updateBackupProgress(b);
                break;
            case 5: {
                dismissDialog();
                b.getLong("sumTime");
                b.getLong("sumSize");
                // State 5 shows the completion dialog only while resumed, then resets the entry,
                // reports the end event, tells the service the backup is complete and clears the
                // running flag.
                if (BackupNotification.backupNotified) {
                    showBackupDialog(6, "");
                }
                showBackupIdle();
                AnalyticsReporter.sendEvent(getActivity(), "Cloud Storage", "manual_backup_end", null, 0L);
                coreService.setBackupCompleted(true);
                disableBackupFlag();
            }
            break;
        }
    }

    private void updateBackupProgress(Bundle b) {
        // Both sizes are converted from bytes to KB. For example, 3,145,728 of 10,485,760 bytes
        // becomes 3072 of 10240 KB, which setBackupProgress shows as 30%.
        long dealtSize = b.getLong("dealtSize") / 1024;
        long totalSize = b.getLong("sumSize") / 1024;
        // A value below the high-water mark redraws the mark instead, so the bar holds its
        // position.
        if (dealtSize < lastProgress) {
            setBackupProgress(lastProgress, totalSize);
        } else {
            lastProgress = dealtSize;
            setBackupProgress(dealtSize, totalSize);
        }
    }

    private void setBackupProgress(long dealtSize, long totalSize) {
        // A total of zero or less leaves the bar unchanged, which also avoids dividing by zero.
        if (totalSize > 0) {
            // The multiply by 100 is done on longs before dividing, then the result is capped at
            // 100; 3072 of 10240 KB gives 30.
            int p = (int) (100 * dealtSize / totalSize);
            int t = p < 100 ? p : 100;
            backupProgressBar.setProgress(t);
            backupProgressText.setText(t + "%");
        }
    }

    /**
     * Runs only while the service reports state 2; other states leave the bar as it is.
     */
    public void onBackupProgressUpdate(CMCoreService mService, Bundle b) {
        if (mService == null || b == null) {
            return;
        }
        if (mService.backupState == 2) {
            long dealtSize = (long) b.getDouble("ulnow");

            // Bytes in the current part are added to the service's own count plus 5 MiB for each
            // earlier part. With partIndex 2, ulnow 1,048,576 and a service count of 0, that gives
            // 11,534,336 bytes, or 11264 KB.
            dealtSize += mService.dealtSize + partIndex * (5 * 1024 * 1024L);
            dealtSize = dealtSize / 1024;// change to KB
            if (dealtSize < lastProgress) {
                dealtSize = lastProgress;
            } else {
                lastProgress = dealtSize;
            }
            // The service's total is converted to KB to match the dealt value.
            setBackupProgress(dealtSize, mService.totalSize / 1024);
        }
    }

    private void saveBackupPartNo(CMCoreService mService, Bundle b) {
        // Stores the part number sent with message 403; later progress adds partIndex times 5 MiB.
        partIndex = b.getInt("partNo");
    }

    private void checkGuidePage() {
        // Until the guide is marked seen, GuideManager.updateVaultGuide decides whether to skip it
        // (true) or show it.
        if (SettingDao.getBooleanSetting(GuideKeys.vaultGuide3ViewShowOnce,
                getActivity()) == false) {
            if (GuideManager.updateVaultGuide()) {
                hideGuidePage();
            } else {
                if (guidePageLayout == null) {
                    // A ViewStub can be inflated only once, so the inflated layout is cached and
                    // reused on later resumes.
                    guidePageLayout = (RelativeLayout) guidePageStub.inflate();
                }
                // show guiding page
                if (guidePageLayout.getVisibility() != View.VISIBLE) {
                    guidePageLayout.setVisibility(View.VISIBLE);
                }
                // A new controller is built on each call that shows the guide, replacing the
                // previous one.
                guidePageHelper = new GuidePageNewVaultController(getActivity(), guidePageLayout, 3);
                guidePageHelper.showGuidePages();
                // hide main view
                mainView.setVisibility(View.GONE);
                // The guide takes the whole screen, so the main view and menu are hidden and an
                // open menu is closed.
                rightMenu.setVisibility(View.GONE);
                if (menuOpen) {
                    toggleSlideMenu(true);
                }

            }
        } else {
            hideGuidePage();
        }
    }

    private void setGuideShown() {
        // Once saved, checkGuidePage only hides the guide; nothing in this fragment clears the
        // setting.
        SettingDao.saveSetting(GuideKeys.vaultGuide3ViewShowOnce, true,
                getActivity());
    }

    private void hideGuidePage() {
        // Restores the main view and menu even if the guide was never inflated.
        if (guidePageLayout != null) {
            guidePageLayout.setVisibility(View.GONE);
        }
        mainView.setVisibility(View.VISIBLE);
        rightMenu.setVisibility(View.VISIBLE);
    }

    private void enableBackupFlag() {
        // Needs userConfig, so it must not run before onActivityCreated has set it.
        userConfig.backupRunning = true;
    }

    private void disableBackupFlag() {
        // Also resets the backup widgets to idle, which is why onPause and a finished backup both
        // use it.
        userConfig.backupRunning = false;
        showBackupIdle();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && guidePageLayout == null) {
        }
    }
}
