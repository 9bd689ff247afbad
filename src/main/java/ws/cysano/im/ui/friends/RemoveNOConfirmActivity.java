/*
 * Sends the request that unbinds the user's primary phone number and handles the reply. Pressing
 * confirm calls UnregisterPrimaryPhoneNumber with a new cookie and tag. The answer arrives through
 * a client callback that is registered with the shared Jucore instance only between onResume and
 * onPause, and that callback posts to this activity's handler. On success the handler clears the
 * local number and matched-friend data, resets the stored country to the device's locale, closes
 * every open screen and restarts MainActivity. On failure it only shows a toast.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class RemoveNOConfirmActivity extends BaseActivity implements
        View.OnClickListener {
    private Button confirmButton;
    private Button backButton;
    /**
     * Set in initData during onCreate, which runs before onResume, so the callback registration
     * there always sees a non-null instance.
     */
    private Jucore jucore = null;
    private IClientInstance clientInstance = null;
    /**
     * Filled from the current user only when a success reply arrives.
     */
    private UserProfile primaryPhoneAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remove_phoneno_confirm);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The vault build and the normal build use different callback classes, and both forward
        // replies to the same handler.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback myClientInstCb = new MyVaultClientInstCallback(
                    RemoveNOConfirmActivity.this);
            myClientInstCb.registHandler(handler);
            jucore.registInstCallback(myClientInstCb);
        } else {
            MyClientInstCallback myClientInstCb = new MyClientInstCallback(
                    RemoveNOConfirmActivity.this);
            myClientInstCb.registHandler(handler);
            jucore.registInstCallback(myClientInstCb);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the callback is unregistered here, a reply that arrives while another screen is
        // in front is not delivered to this handler.
        jucore.unRegistInstCallback();
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
    }

    private void initViews() {
        confirmButton = (Button) this
                .findViewById(R.id.remove_phoneno_button_layout);
        confirmButton.setOnClickListener(this);
        backButton = (Button) this
                .findViewById(R.id.remove_phoneno_confirm_back_btn);
        backButton.setOnClickListener(this);
    }

    /**
     * Created as a field on the main thread, so replies posted by the callback are handled on the
     * UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 取消已绑定号码
                case 26:
                    if (msg.getData().getBoolean("unregister")) {
                        AppDataManager userManager = AppDataManager
                                .getInstance(RemoveNOConfirmActivity.this);
                        // 清空保存在客户端中的数据
                        primaryPhoneAccount = userManager.getCurrentUser();
                        // Only the profile's mobile is cleared; the profile is then passed to
                        // existsInDatabase and setUserSettings.
                        primaryPhoneAccount.mobile = null;
                        primaryPhoneAccount
                                .existsInDatabase(RemoveNOConfirmActivity.this);
                        userManager
                                .setUserSettings(primaryPhoneAccount);
                        // 清空保存的好友数据
                        MatchedFriendDao.deleteByAuthorityId(AppDataManager
                                .peekInstance().getCurrentUserId(),
                                RemoveNOConfirmActivity.this);

                        // 重新设置国家状态
                        Country country = PhoneUtil
                                .getLocalCountry(RemoveNOConfirmActivity.this);
                        // Appending "" turns the country fields into text before they are saved as
                        // strings.
                        PreferenceKeys.putString2("domainName",
                                country.domainName + "",
                                RemoveNOConfirmActivity.this);
                        PreferenceKeys.putString2("phoneCode",
                                country.phoneCode + "",
                                RemoveNOConfirmActivity.this);

                        Toast.makeText(RemoveNOConfirmActivity.this,
                                R.string.cancel_link_phone_number_success,
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(RemoveNOConfirmActivity.this,
                                MainActivity.class);
                        intent.putExtra("toFriends", true);
                        intent.putExtra("enterMyAccountActivity", true);
                        // 关闭已打开的页面
                        ActivityStack.getInstance().finishAll();
                        startActivity(intent);
                    } else {
                        Toast.makeText(RemoveNOConfirmActivity.this,
                                R.string.cancel_link_phone_number_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 按返回键 返回到 removeNumberActivity页面
            case R.id.remove_phoneno_confirm_back_btn:
                finish();
                break;
            // 确认取消绑定主要号码
            case R.id.remove_phoneno_button_layout:
                // Each press takes a new incremented cookie and tag from CmdCookieAndTag, and the
                // result comes back only through the handler above.
                clientInstance.UnregisterPrimaryPhoneNumber(CmdCookieAndTag
                        .getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag());
                break;
            default:
                break;
        }
    }
}
