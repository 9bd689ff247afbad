/*
 * Second screen of the migration flow: its migrate button logs the current user out locally,
 * disconnects from the server and opens MigrateThirdStepActivity, while its back button closes the
 * screen. Whether the logout happened is kept in hasLogout and handed back to the caller as the
 * "hasLogout" extra with result code 65284. That result is set both by the back button and by the
 * finish override, so the caller receives it however this screen closes.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class MigrateSecondStepActivity extends BaseActivity implements View.OnClickListener {
    private Button backButton;
    private Button migrateButton;

    private AppDataManager accountSettings;
    private Jucore jucore;
    /**
     * Set to true only by the migrate button; once true, every later finish reports the logout to
     * the caller.
     */
    private boolean hasLogout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// no title
        setContentView(R.layout.migrate_second_step);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.migrate_second_step_back_btn);
        migrateButton = (Button) findViewById(R.id.migrate_second_step_migrate_button);
    }

    private void initData() {
        accountSettings = AppDataManager.getInstance(this);
        jucore = Jucore.getInstance();
        hasLogout = false;

    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        migrateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.migrate_second_step_back_btn:
            Intent returnIntent = new Intent();
            returnIntent.putExtra("hasLogout", hasLogout);
            // The back button reports false here unless migrate was pressed earlier; finish then
            // sets the same result again when hasLogout is true.
            setResult(65284, returnIntent);
            finish();
            break;
        case R.id.migrate_second_step_migrate_button:
            // Set before logging out so that, whichever path later finishes this screen, finish
            // still returns hasLogout true.
            hasLogout = true;
            AnalyticsReporter.trackOnce(this, "migratesecondstep_ga", "Migration", "migratefirststep_migratedatatocmn", null);
            logoutAndMigrate();
            // This screen is not finished here; it remains in the back stack behind the third
            // step.
            Intent i = new Intent(this, MigrateThirdStepActivity.class);
            startActivity(i);
            break;

        default:
            break;
        }
    }

    @Override
    public void finish() {
        if (hasLogout) {// when was logoutAndMigrate,return hasLogout = true
            Intent returnIntent = new Intent();
            returnIntent.putExtra("hasLogout", hasLogout);
            setResult(65284, returnIntent);
        }
        super.finish();
    }

    // when user press migrate button,if is loggining or have loogining,must logout
    private void logoutAndMigrate() {
        MessageDispatcher.resume();

        Logger.log("MigrateSecondStepActivity", "logout");
        if (GenericService.notificationManager != null) {// clear last notification
            GenericService.notificationManager.cancelAll();
        }
        // Runs while getCurrentUserId still returns the logged-in user, before currentUserId is
        // reset to 0 at the end of this method.
        PrivateDocUtils.formatSize(accountSettings.getCurrentUserId());// calculate current user's file size
        // The noop is sent before Disconnect, while the client connection is still up.
        new NoOpHelper().noOp();// when will logout,this helper is for send noop
        jucore = Jucore.getInstance();
        Crashlytics.log("MigrateSecondStepActivity Disconnect");
        jucore.getClientInstance().Disconnect();// disconnect with server,this function will stop clientInstance
        // Resets the shared connection and session flags on AppDataManager so the rest of the app
        // treats the user as logged out.
        accountSettings.connectState = 0;
        accountSettings.isLoggedIn = false;
        accountSettings.connected = false;
        AppDataManager.connected = false;
        accountSettings.dataInitialized = false;// when the data is initialized,set this flag = false
        accountSettings.sessionReady = false;
        accountSettings.clearAllData(false);// clear user's data,but not include sharePreference data
        PreferenceKeys.putInt2("currentUserId", 0, MigrateSecondStepActivity.this);// clear currentUserId
    }
}
