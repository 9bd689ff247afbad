/*
 * Sets up crash reporting, analytics and per-process state whenever an app process starts. When
 * RequestConsentManager reports consent pending, startup also begins Crashlytics, the market-id
 * activation event and Google tracking; initAnalytics runs the same steps plus Facebook on demand.
 * Only the process named after the package goes on to choose storage paths and API keys, build
 * AppDataManager and reset the startup flags. The remote and bdservice processes only log their
 * process info.
 */
package ws.cysano.im.ui;

import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;

import io.fabric.sdk.android.Fabric;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.GoogleTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.AppDefender;
import ws.cysano.im.model.LifeChecker;
import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.model.paths.ApiKeys;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileLogger;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MarketUtil;
import ws.cysano.privatecall.R;

public class KexinApp extends MultiDexApplication {
    private static String TAG = "kexin app";
    public static boolean isStartupDone;

    public static boolean isCrashlyticsEnabled = false;

    /**
     * Assigned first in onCreate, before super.onCreate, so getInstance returns this object to
     * anything that runs during startup.
     */
    private static KexinApp instance = null;

    public AppDataManager globalState;

    public byte[] imageData;

    public static byte[] encodedKeyData = {0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00};

    public static byte[] keyCache = null;

    public double latitude;
    public double longitude;

    public boolean hasMapsLibrary;

    private Handler handler = null;

    private ChatHolder chatHolder;

    @Override
    public void onCreate() {
        KexinApp.instance = this;
        super.onCreate();

        // Same steps as initAnalytics except Facebook, which the main process starts further down
        // under the same check.
        if (RequestConsentManager.getInstance().isConsentPending()) {
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

            String successFirstMarketId = MarketUtil.getFirstMarketId(getApplicationContext());
            AnalyticsReporter.trackOnce(getApplicationContext(), "marketId_ga", "Activation", "cysano_market", successFirstMarketId);

            GoogleTracker.initTracker(this, false, R.xml.analytics, JPushManager.getVersionName(this));
        }

        String processName = AppPackageUtil.getCurrentProcessName(this);
        String packageName = this.getPackageName();

        // When the process name cannot be read, none of the setup below runs, so globalState stays
        // null.
        if (processName == null) {
            Logger.d(TAG, "KexinApp processName is null");
            return;
        }

        // Everything in this branch, AppDataManager creation included, happens only in the process
        // whose name equals the package name.
        if (packageName.equals(processName)) {
            logProcessInfo();
            initChatHolder();
            initMessaging();
            ApiKeys.selectKeys(this);
            if (RequestConsentManager.getInstance().isConsentPending()) {
                initFacebook();
            }
            checkMapsAvailable();
            globalState = AppDataManager.getInstance(getApplicationContext());
            KexinApp.isStartupDone = false;
            AppDataManager.isAppStarted = true;
            System.out.println("kexin app onCreate");
            new LifeChecker();
            new FileLogger();
            Jucore.initDone = false;
            Logger.d("\n\n", " ");
            Logger.d(TAG, "onCreate:");
            PushManager.loadPushProvider(this);
            AppDefender.deleteDefenderLog();
        } else {
            // Secondary processes only log their info, and any other process name does nothing
            // more.
            if (processName.contains(":remote")) {
                logProcessInfo();
            } else if (processName.contains(":bdservice_v1")) {
                logProcessInfo();
            }
        }
    }

    /**
     * Skipped for the Cmn variant; both call sites rely on this check.
     */
    private void initFacebook() {
        if (!AppPackageUtil.isCmnApp(this)) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    /**
     * Picks the storage root by package variant, testing Cmn first, then Vault, and otherwise the
     * default.
     */
    private void initMessaging() {
        if (AppPackageUtil.isCmnApp(this)) {
            StoragePaths.renameToCmnnews();
        } else if (AppPackageUtil.isVaultApp(this)) {
            StoragePaths.renameToVault();
        } else {
            StoragePaths.renameToCysano();
        }
    }

    private void logProcessInfo() {
        new ProcessInfoTask().execute(new Void[0]);
    }

    @Override
    public void onLowMemory() {
        Logger.d(TAG, "onSystemLowMemory");
        super.onLowMemory();
    }

    /**
     * Class.forName either returns a class or throws ClassNotFoundException, so reaching the
     * assignment means the maps library is on the classpath.
     */
    private void checkMapsAvailable() {
        try {
            Class<?> mapClass;
            mapClass = Class.forName("com.google.android.maps.MapActivity");
            if (mapClass != null) {
                hasMapsLibrary = true;
                System.out.println("have maps*****************************");
            }
        } catch (ClassNotFoundException e) {
            hasMapsLibrary = false;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public static KexinApp getInstance() {
        return instance;
    }

    /**
     * onCreate builds the holder only in the main process, so other processes create it here on
     * first access.
     */
    public ChatHolder getChatHolder() {
        if (chatHolder == null) {
            initChatHolder();
        }
        return chatHolder;
    }

    private void initChatHolder() {
        chatHolder = new ChatHolder();
        chatHolder.setChannel(ChannelRegion.getChannel(this));
    }

    /**
     * Runs the consent-gated startup steps on demand, Facebook included.
     */
    public void initAnalytics() {
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        String successFirstMarketId = MarketUtil.getFirstMarketId(getApplicationContext());
        AnalyticsReporter.trackOnce(getApplicationContext(), "marketId_ga", "Activation", "cysano_market", successFirstMarketId);

        GoogleTracker.initTracker(this, false, R.xml.analytics, JPushManager.getVersionName(this));

        initFacebook();
    }

    /**
     * Logs the pid, process name, package name and storage root off the main thread. It reads
     * getInstance, which onCreate sets before any of these tasks starts.
     */
    public static class ProcessInfoTask extends AsyncTaskBase<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int pid = android.os.Process.myPid();
            String processName = AppPackageUtil.getCurrentProcessName(KexinApp.getInstance().getApplicationContext());
            String packageName = KexinApp.getInstance().getApplicationContext().getPackageName();

            Logger.d(TAG, "kexin app, pid:" + pid + ",processName:" + processName + ",packageName:" + packageName + ",AppRoot:" + StoragePaths.rootDir);
            return null;
        }
    }
}
