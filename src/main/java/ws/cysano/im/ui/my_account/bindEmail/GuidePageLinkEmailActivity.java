/*
 * Shows the guide page that asks the user to link an email, or skips it, depending on saved
 * settings. onCreate binds the views. It then runs checkEmailBindState, which either switches to
 * the close-text layout for the '3DaysOr7Days' entry or reads the super-password and email
 * settings to jump to NewConfirmEmailActivity or finish. Last, onCreate registers closeReceiver.
 * onStart opens NewSetupEmailActivity with request code 5 when the intent carries 'fromConfirm',
 * and onActivityResult closes this page with RESULT_OK when that screen returns OK. A close-action
 * broadcast finishes the page from elsewhere, and onDestroy unregisters that receiver.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 绑定email引导页
 */
public class GuidePageLinkEmailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Close text made visible only for the '3DaysOr7Days' entry, where backButton is hidden
	 * instead.
	 */
	private TextView topCloseView;
    private Button backButton;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 5 is used both by the onStart redirect and by the link button, so
            // either setup screen returning RESULT_OK passes RESULT_OK on to this page's caller
            // and closes it.
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    /* 关闭绑定email界面 */
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Registers closeReceiver. From API 33 it is registered as not
     * exported, so only this app's broadcasts reach it. onDestroy unregisters it.
     */
    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter("action_new_link_email_activity_close_btn");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_link_email);
        bindViews();
        checkEmailBindState();
        // This runs even when checkEmailBindState has already called finish, because finish does
        // not end onCreate, so the unregister in onDestroy has a matching registration.
        registerCloseReceiver();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the "fromConfirm" extra is removed once the setup screen has
        // been opened, so returning to this page does not open it again.
        Intent intent1 = getIntent();
        if (intent1.hasExtra("fromConfirm")) {
            intent1.removeExtra("fromConfirm");
            Intent intent = new Intent(GuidePageLinkEmailActivity.this, NewSetupEmailActivity.class);
            intent.putExtra("fromConfirm", "fromConfirmChangeBtn");
            startActivityForResult(intent, 5);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
    private void bindViews() {
        topCloseView = (TextView) findViewById(R.id.top_close_textview);
        backButton = (Button) findViewById(R.id.back_btn);
    }

    /**
     * 根据email绑定状态决定进入确认email界面或直接关闭
     */
    private void checkEmailBindState() {
        Intent intent = getIntent();
        if (intent.hasExtra("3DaysOr7Days")) {
        	topCloseView.setVisibility(View.VISIBLE);
        	topCloseView.setOnClickListener(this);
        	backButton.setVisibility(View.GONE);
        } else {
        	 // Without the '3DaysOr7Days' extra, the saved settings decide whether this page is
        	 // skipped.
        	 AppDataManager appDataManager = AppDataManager.peekInstance();
             boolean settingsuperPasswordFlag = SettingDao.getBooleanSetting(PreferenceKeys.settingSuperPasswordFlag, this);
             int monitorCount = appDataManager.getMonitorCount(appDataManager.getCurrentAccount(), GuidePageLinkEmailActivity.this);
             boolean hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, GuidePageLinkEmailActivity.this);
             String savedEmail = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, this);
             String bindedEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
             
             if (settingsuperPasswordFlag && hasSuperPassword && monitorCount == 0 && 
            		 StringUtil.isEmpty(bindedEmail) && !StringUtil.isEmpty(savedEmail)) {
                 //已保存email但尚未绑定时直接进确认email界面
                 IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
                 clientInstance.QueryBindedEmail(0, 0);
                 
                 Intent confirmIntent = new Intent(this, NewConfirmEmailActivity.class);
                 startActivity(confirmIntent);
                 finish();
             }
             
             /*已绑定email时直接关闭*/
             if (hasSuperPassword && monitorCount == 0 && !StringUtil.isEmpty(bindedEmail)) {
                 finish();
             }
        }
    }

    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_email_button:
            	Intent bindEmailIntent = new Intent(GuidePageLinkEmailActivity.this, NewSetupEmailActivity.class);
                startActivityForResult(bindEmailIntent, 5);
                break;
            // Both close controls finish without setting a result.
            case R.id.top_close_textview:
            case R.id.back_btn:
            	finish();
            	break;
            default:
                break;
        }
    }
    
    
    /*关闭新绑定email界面*/
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only this action, so every broadcast it delivers passes this check.
            if ("action_new_link_email_activity_close_btn".equals(intent.getAction())) {
                finish();
            }
        }
    };
}
