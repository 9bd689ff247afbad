/*
 * Final migration step, where two checkboxes choose between confirming the migration and rolling
 * it back. Confirming shows a dialog that saves the migrate flags, writes migrate.log, starts the
 * caller app with oneValue and returns RESULT_OK. Rolling back runs RollbackThread, which logs out
 * and clears preferences, the database and the migrate directory, then signals stepHandler.
 * stepHandler starts the caller with twoValue and kills the process a second later. callerPackage
 * is read in initData and must be set before either path calls feedbackToCaller.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * this step process the user's operation(migrate or rollback), after any operation, all or partial data will be clear.
 */

public class MigrateFourthStepActivity extends BaseActivity implements OnClickListener{
	private Button backButton;
	private Button okButton;
	private CheckBox fisrtCheckBox;
	private CheckBox secondCheckBox;
	private TextView firstOptionText, secondOptionText;
	private LinearLayout progressLayout;	
	private TextView progressText;	
	/**
	 * Decides what the OK button does. initData sets it true, so confirming is the default.
	 */
	private boolean firstOptionChecked = false;
	
	/**
	 * Set as the thread starts running, so later taps on OK do not start a second rollback.
	 */
	private boolean rollbackStarted = false;
	private AppDataManager dataManager;
	private Jucore jucoreInstance;
	private String callerPackage = null;
	private Handler stepHandler;
	private int selection = 1;  //1 first option, 2 second option

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// cancel title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.migrate_fourth_step);
		initViews();
		initData();
		setListeners();
	}
	
	private void initViews() {
		progressText = (TextView) findViewById(R.id.Key_6091_migrate_fourth_step_progress_textview);
		backButton = (Button)findViewById(R.id.migrate_fourth_step_back_btn);
		okButton = (Button)findViewById(R.id.migrate_fourth_step_ok_button);
		fisrtCheckBox = (CheckBox) findViewById(R.id.migrate_fourth_checkbox_first);
		secondCheckBox = (CheckBox) findViewById(R.id.migrate_fourth_checkbox_second);
		progressLayout = (LinearLayout) findViewById(R.id.Key_6091_migrate_fourth_step_progress_layout);
		firstOptionText = (TextView) findViewById(R.id.migrate_fourth_text_first);
		secondOptionText = (TextView) findViewById(R.id.migrate_fourth_text_second);				
		// Built on the UI thread so that RollbackThread's messages update the views here. 65281
		// shows the progress, 65280 finishes and queues 65282, and 65282 kills the app.
		stepHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 65281:
					progressLayout.setVisibility(View.VISIBLE);
					break;
				case 65280:
					progressText.setText(R.string.Key_6092_migrate_fourth_step_data_clear_completed);
					progressLayout.setVisibility(View.INVISIBLE);
					feedbackToCaller(PreferenceKeys.twoValue);
					// The kill runs 1000 ms after the caller's activity was started.
					stepHandler.sendEmptyMessageDelayed(65282, 1000);
					break;
				case 65282:
					killApp();
					break;
				default:
					break;
				}
			}			
		};
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		secondCheckBox.setOnClickListener(this);
		fisrtCheckBox.setOnClickListener(this);
	}
	
	private void initData() {
		dataManager = AppDataManager.getInstance(this);
		jucoreInstance = Jucore.getInstance();
		
		// The caller package was stored by an earlier step. feedbackToCaller uses it to address
		// the caller.
		callerPackage = PreferenceKeys.getString2(PreferenceKeys.dataMigrateCallerKey, MigrateFourthStepActivity.this);
		firstOptionChecked = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.migrate_fourth_step_back_btn:
			finish();
			break;
		case R.id.migrate_fourth_checkbox_first:
			// A click already toggled the box, so both boxes are set explicitly. Clicking the
			// checked box again would otherwise leave neither checked.
			if (selection == 1) {      //selected the current one
				fisrtCheckBox.setChecked(true);
				secondCheckBox.setChecked(false);
			} else {
				selection = 1;         //selected the other
				fisrtCheckBox.setChecked(true);
				secondCheckBox.setChecked(false);
			}

			firstOptionChecked = true;     //clear data
			firstOptionText.setTextColor(getResources().getColor(R.color.contact_text_color_black));
			secondOptionText.setTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
			break;
		case R.id.migrate_fourth_checkbox_second:
			if (selection == 2) {      //selected the current one
				fisrtCheckBox.setChecked(false);
				secondCheckBox.setChecked(true);
			} else {
				selection = 2;         //selected the other
				fisrtCheckBox.setChecked(false);
				secondCheckBox.setChecked(true);
			}	
			
			firstOptionChecked = false;    //rollback
			firstOptionText.setTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
			secondOptionText.setTextColor(getResources().getColor(R.color.contact_text_color_black));
			break;
		case R.id.migrate_fourth_step_ok_button:
			if (firstOptionChecked) {
				showMigrateConfirmDialog();     //confirm dialog
			} else {
				dataRollback();
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Finishes every tracked activity before ending the process. System.exit only runs if
	 * killProcess has not already ended it.
	 */
	private void killApp() {
		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();
		Process.killProcess(Process.myPid());
		System.exit(1);
	}
	
	
	/**
	 * feed back the migrate result to the caller
	 * @param dataMigrate
	 */
	private void feedbackToCaller(String dataMigrate) {
		Intent intent = new Intent();
		// The result goes to a fixed activity class inside the caller package. The extras carry
		// this app's package name and the result value.
		intent.setComponent(new ComponentName(callerPackage, "ws.cysano.im.ui.others.MigrateAgainStepActivity"));
		intent.putExtra(PreferenceKeys.dataMigrateCallerKey, this.getPackageName());
		intent.putExtra(PreferenceKeys.dataMigrateKey, dataMigrate);
		Logger.debug("MigrateFourthStepActivity", "feedbackToCaller " + callerPackage + " with dataMigrate:" + dataMigrate);

		// If the caller is not installed or lacks that activity, startActivity throws. The failure
		// is only logged, and a rollback still goes on to kill the app.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			  
			Logger.debug("MigrateFourthStepActivity", "feedbackToCaller with ActivityNotFoundException,may be your phone not install cysano");
		}
	}
	
	//log out and clear all local data
	private void dataRollback() {
		Logger.debug("MigrateFourthStepActivity", "dataRollback " + rollbackStarted); 
		if (!rollbackStarted) {
			new RollbackThread().start();		//clear all data			
		}		
	}
	
	/**
	 * The order matters: logout reads the current user from dataManager before preferences are
	 * cleared, and the database is closed before its file is deleted.
	 */
	private final class RollbackThread extends Thread {		
		@Override
		public void run() {
			//ProgressBar show
			rollbackStarted = true;
			stepHandler.sendEmptyMessage(65281);
			// clear user data
			logout();
			//clear shared preferences and database
			PreferenceKeys.clearAll(MigrateFourthStepActivity.this);
			DatabaseSchema.closeDatabase(MigrateFourthStepActivity.this);
			DatabaseSchema.deleteDatabaseFile(MigrateFourthStepActivity.this);
			Logger.debug("MigrateFourthStepActivity", "database and sp clear success");
			// clear the copied data directory
			File file = new File(StoragePaths.migrateDir);
			FileUtil.deleteFile(file);
			stepHandler.sendEmptyMessage(65280);
		}
	}
	
	protected void showMigrateConfirmDialog(){
		//confirm, then save the migrate state and notify the caller
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.dialog_migrate_fourth_step_title);
		dialog.setMessage(R.string.dialog_migrate_fourth_step_content);
		dialog.setSinglePositiveButton(getResources().getString(R.string.ok), new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Confirming stores the migrate state twice, in settings and in migrate.log under
				// migrateDir, and then notifies the caller.
				SettingDao.saveSetting(PreferenceKeys.dataMigrateCheckedKey, true, MigrateFourthStepActivity.this);
				SettingDao.saveSetting(PreferenceKeys.dataMigrateKey, PreferenceKeys.oneValue, MigrateFourthStepActivity.this);
				ws.cysano.im.ui.chat.media.FileUtil.writeText(StoragePaths.migrateDir, "migrate.log",PreferenceKeys.oneValue);
				feedbackToCaller(PreferenceKeys.oneValue);
				
				Intent intent = new Intent();
				intent.putExtra("DATA_MIGRATE_CHECKED", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		dialog.show();
	}
	
    /**
     * Document states are reset with the current user id before userId is zeroed, and the client
     * is disconnected before the login fields and local data are cleared.
     */
    private void logout () {
    	Logger.debug("MigrateFourthStepActivity", "logout");

        MessageDispatcher.resume();
        if( GenericService.notificationManager != null )
        {
            GenericService.notificationManager.cancelAll();
        }
        
        //reset document states before disconnect
    	PrivateDocUtils.resetDocumentStates( dataManager.getCurrentUserId() );		
        new NoOpHelper().noOp();

    	jucoreInstance = Jucore.getInstance();
    	Crashlytics.log("MigrateFourthStepActivity Disconnect");
        jucoreInstance.getClientInstance().Disconnect(); 

        dataManager.userId = 0;
        dataManager.isLoggedIn = false;
        dataManager.connected = false;
        dataManager.syncEnabled = false;
        dataManager.contactsSynced = false;
        
        // Clear user data
        dataManager.clearAllData(false);
        
        PreferenceKeys.putInt2("currentUserId", 0, this);
    }

}
