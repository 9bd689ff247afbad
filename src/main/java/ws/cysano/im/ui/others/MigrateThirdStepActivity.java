/*
 * Third migration screen, which runs the copy itself. On creation, and again on each new intent,
 * it flags a migration as in progress, checks that storage can hold the data, and starts a
 * DataMigrateTask that drives the progress bar, the text and the hidden result views. The hidden
 * enter button then takes one of two paths. If it shows the migrate-again title it reruns the
 * task; otherwise it records a migration timestamp, launches the ws.cysano.cmn app with this
 * package as caller, and kills this process one second later. Back navigation is blocked while
 * MigrationState.migrating is true, and onDestroy clears the two AppDataManager flags set at
 * start.
 */
package ws.cysano.im.ui.others;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.cmn.rss2.MigrationState;
import ws.cysano.im.ui.cmn.misc.DataMigrateTask;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/*
 * when migrate datas,this activity will be started
 */
public class MigrateThirdStepActivity extends BaseActivity implements View.OnClickListener {

    private Button backButton;
    private RelativeLayout invisibleLayout;
    private TextView progressText;
    private Button enterButton;
    private LinearLayout descLayout;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// no title
        setContentView(R.layout.migrate_third_step);

        initViews();
        startMigration();
        initListeners();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.migrate_third_step_back_btn);
        invisibleLayout = (RelativeLayout) findViewById(R.id.migrate_third_step_enter_invisible_relativelayout);
        progressText = (TextView) findViewById(R.id.migrate_third_step_progress_textview);
        enterButton = (Button) findViewById(R.id.migrate_third_step_enter_invisible_button);
        descLayout = (LinearLayout) findViewById(R.id.migrate_third_step_desc_relativelayout);
        progressBar = (ProgressBar) findViewById(R.id.migrate_third_step_progressBar);
    }

    private void startMigration() {
        // Both flags stay true until onDestroy, including when the space check below stops the
        // migration.
        AppDataManager.peekInstance().dataMigrating = true;
        AppDataManager.peekInstance().migrationPageShown = true;
        // before start migration , we must to test InternalSDCard and ExternalSDCard have enough size to save
        // migrate data
        long spSize = 0;
        long cmnFolderSize = 0;
        long KexinDbSize = 0;
        // needed size: both db files, the shared preferences and the cmn folder, plus 10 MB

        KexinDbSize = FileUtil.getKexinDbSize(this);
        spSize = FileUtil.getSharedPrefsSize(this);
        cmnFolderSize = ws.cysano.im.ui.chat.media.FileUtil.getCacheSize();
        long kexinSize = KexinDbSize + FileUtil.getSettingsDbSize(this) + spSize + cmnFolderSize;
        // Bytes become kilobytes and 10 MB (10 * 1024 KB) of margin is added; for 5,242,880 bytes
        // of data this gives 5120 + 10240 = 15360 KB.
        int needSpace = (int) kexinSize / 1024 + 10 * 1024;
        Logger.log("DataMigrateTask", "sdCard need " + needSpace + " kb to migrate data. KexinDbSize:" + KexinDbSize + " B,"
                + "spSize:" + spSize + " B," + "cmnFolder size" + cmnFolderSize + " B");

        // On this result no task is started and nothing else on the screen changes; only the toast
        // tells the user why.
        if (FileUtil.checkSdcardState(needSpace, this) == 3) {// if is sdcard-full
            Toast.makeText(MigrateThirdStepActivity.this, R.string.sdcard_in_your_device_runs_out_of_space,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The task is handed every view it reports progress through, so a new task can reuse the
        // same screen.
        DataMigrateTask dataMigrateTask = new DataMigrateTask(MigrateThirdStepActivity.this, progressBar, progressText,
                descLayout, invisibleLayout, enterButton);
        dataMigrateTask.execute();
    }

    @Override
    // when some unanticipated things happen,execute again
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Starts a fresh task first, then puts the text back to the first-step title and hides the
        // description and result layouts again, as for a new run.
        startMigration();
        progressText.setText(getString(R.string.migrate_third_step_first_desc_title));
        descLayout.setVisibility(View.INVISIBLE);
        invisibleLayout.setVisibility(View.INVISIBLE);

    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        invisibleLayout.setOnClickListener(this);
        enterButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.migrate_third_step_back_btn:
            // Ignored while MigrationState.migrating is true, matching the back-key handling in
            // onKeyDown.
            if (!MigrationState.migrating) {
                finish();
            }
            break;
        case R.id.migrate_third_step_enter_invisible_button:
            if (AppPackageUtil.isCmnInstalled(this)) {// when is cmn installed
                // The button text decides the branch: when it equals the migrate-again title, a
                // new task is run on the same views instead of leaving the app.
                if (getString(R.string.Key_6093_migrate_again_step_title).equals(enterButton.getText())) {// for migrang data failed
                    DataMigrateTask dataMigrateTask = new DataMigrateTask(MigrateThirdStepActivity.this, progressBar,
                            progressText, descLayout, invisibleLayout, enterButton);
                    dataMigrateTask.execute();
                } else {
                    // The timestamp is saved before the other app is launched, because this
                    // process is killed shortly afterwards.
                    SettingDao.saveSetting(PreferenceKeys.dataMigrateTimeKey, FileUtil.getTimestamp(this), this);// before enter cmn,must to flag cmn need remigrate data
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("ws.cysano.cmn", "ws.cysano.im.ui.login_registe.AdActivity");
                    intent.setComponent(cn);
                    intent.putExtra(PreferenceKeys.dataMigrateCallerKey, this.getPackageName());
                    // The target belongs to another package, so it is started in its own task
                    // rather than in this one, which is about to be killed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Logger.log("DataMigrate", "I am migrateThirdStep want to start cmn app with caller:" + this.getPackageName());
                    startActivity(intent);
                    killProcessDelayed();
                }

            } else {// if is not installed cmn
                Toast.makeText(this, R.string.please_download_cmn, Toast.LENGTH_LONG).show();
            }
            break;

        default:
            break;
        }

    }

    private void killProcessDelayed() {
        // The Handler binds to the calling thread, the UI thread for a click, so the Runnable runs
        // there after the delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both activity registries are emptied before the process is killed; the
                // one-second delay leaves time for the startActivity call above to be dispatched.
                ActivityStack.getInstance().finishAll();// now program destroy,must release all resource;
                ActivityHistory.getInstance().finishAll();
                Logger.log("MigrateAgainStepActivity", "killProcess");
                Process.killProcess(Process.myPid());// must killProcess
            }
        }, 1000); // delay 1 second;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {// return
        // true can consume this key;
            if (MigrationState.migrating) {
                // While a migration is running, the back key does nothing on this screen.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on every destroy, even when a migration is still running; that case is only
        // logged.
        AppDataManager.peekInstance().dataMigrating = false;
        AppDataManager.peekInstance().migrationPageShown = false;
        if (MigrationState.migrating) {// migrate failed
            Logger.log("DataMigrate", "when in dataMigrating,Unanticipat things happend,I must data rollback");
        }
    }
}
