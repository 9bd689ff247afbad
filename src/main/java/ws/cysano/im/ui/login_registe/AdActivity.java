/*
 * Splash and hand-off screen. It first checks whether this package may launch and whether another
 * app should be started in its place, and it closes early in either case. Otherwise it records any
 * migration caller passed in the launching intent and stores the screen size in static
 * AppDataManager fields. It then shows a logo sized to one third of the screen width, and after
 * 100 ms opens WelcomeActivity, passing the caller package along.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.InitTask;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class AdActivity extends Activity {
    public static String emptyChannel = "";

    public static String channel91 = "advertise91";
    public static String channel91Android = "advertise91_android";
    public static String channel360 = "advertise360";
    public static String channelHiCloud = "advertiseHiCloud";

    /**
     * Read from the launching intent only for logging; stays null when no caller extra is present.
     */
    private String launchTime = null;
    /**
     * Set by migrateFromCaller and forwarded to WelcomeActivity under two extras, so it is sent as
     * null when the activity was not started with a caller.
     */
    private String callerPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
        // When this package may not launch, or launchAnyApp reports that it started something, the
        // activity closes without a layout, so migration and the splash run only if neither check
        // returns early.
        if (!AppLaunchUtil.canLaunchPackage(this, getPackageName())) {
            finish();
            return;
        } else {
            if (AppLaunchUtil.launchAnyApp(this)) {
                finish();
                return;
            }
        }

        // Must run before the delayed Runnable is posted, because that Runnable reads
        // callerPackage.
        migrateFromCaller();

        setContentView(R.layout.launcher);
        ImageView imageView = (ImageView) findViewById(R.id.laucher_iv);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Kept in static fields so other screens can read the display size; written here before
        // the logo is sized from it.
        AppDataManager.screenWidth = displayMetrics.widthPixels;
        AppDataManager.screenHeight = displayMetrics.heightPixels;

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // A square one third of the width: on a 1080 px wide screen the logo becomes 360 x 360.
        layoutParams.height = AppDataManager.screenWidth / 3;
        layoutParams.width = AppDataManager.screenWidth / 3;
        imageView.setLayoutParams(layoutParams);

        // The Handler is bound to the main thread, so the Runnable runs on the UI thread after 100
        // ms; finishing right after startActivity keeps the splash out of the back stack.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(AdActivity.this, WelcomeActivity.class);
                intent.putExtra("fromAnotherApp", callerPackage);
                intent.putExtra(PreferenceKeys.dataMigrateCallerKey, callerPackage);
                Logger.log("DataMigrate", getPackageName() + " want to start WelcomeActivity with params from:AdActivity,caller:" + callerPackage);
                startActivity(intent);
                AdActivity.this.finish();
            }
        }, 100);
    }

    private void migrateFromCaller() {
        Intent data = getIntent();

        if (null != data) {
            callerPackage = data.getStringExtra(PreferenceKeys.dataMigrateCallerKey);

            // Only a launch that carries the caller extra triggers tracking, migration setup,
            // InitTask and persisting the caller; otherwise nothing is stored.
            if (null != callerPackage) {
                AnalyticsReporter.trackOnce(this, "adactivity_ga", "Migration", "adactivity_entercmn", null);
                launchTime = data.getStringExtra(PreferenceKeys.dataMigrateTimeKey);
                Logger.log("DataMigrate", getPackageName() + " was launchered by " + callerPackage + " app ,time:" + launchTime);
                FileUtil.prepareMigration(this);
                new InitTask(this).execute();
                PreferenceKeys.putString2(PreferenceKeys.dataMigrateCallerKey, callerPackage, this);
            }
        }
    }
}
