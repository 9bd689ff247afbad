/*
 * Lets the user rename one private number. onCreate binds the views, loads that number's record
 * for the current user from the local table, fills the field with the stored name and registers a
 * receiver. Saving sends an update tagged with cookie 20 and command 2. The reply broadcast with
 * those same values updates the record, tells the call history to refresh, stores the record and
 * closes the screen. The loading indicator shown on save is dismissed on an exception or when a
 * reply with cookie 20 arrives.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.PhoneNumberManager;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 修改号码名称
 */
public class PrivateModifyPhoneNameActivity extends BasePrivateActivity implements TextWatcher, OnClickListener {
    /**
     * Tag used for every log line written by this screen.
     */
    private static String logTag = "PrivateModifyPhoneNameActivity";
    // PhoneBean
    private PhoneBean phoneBean;
    // VirtualNumber
    private PhoneNumberManager virtualNumber;

    // View
    private TextView backView;
    private TextView doneView;
    private EditText nameEdit;
    private ImageView cancelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_modify_phone_name);
        // Views must be bound first, because initData writes into nameEdit.
        initViews();

        initData();

        // 注册广播事件
        registerParamReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which runs even when initData has already
        // called finish.
        unregisterBroadcastReceiver(paramReceiver);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        backView = (TextView) this.findViewById(R.id.tv_phone_name_edit_back);
        doneView = (TextView) this.findViewById(R.id.tv_phone_name_edit_done);
        nameEdit = (EditText) this.findViewById(R.id.phone_name_edit_edittext);
        cancelView = (ImageView) this.findViewById(R.id.phone_name_edit_cancel_img);

        backView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        nameEdit.addTextChangedListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        String phoneNumber = getIntent().getStringExtra("phone_number");

        String uid = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        // The record is looked up by the phone_number extra together with the current user's id; a
        // missing number yields no match.
        phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(uid, phoneNumber);
        if (phoneBean == null) {
            Logger.info(logTag, ("没查找到号码, phone:" + getIntent().getStringExtra("phone_number")));
            // With no record, finish is requested, but onCreate still goes on to register the
            // receiver.
            finish();
        } else {
            if (!StringUtil.isEmpty(phoneBean.displayName)) {
                nameEdit.setText(phoneBean.displayName);
                // Places the cursor after the prefilled name so typing appends to it.
                nameEdit.setSelection(phoneBean.displayName.length());
            }

            virtualNumber = new PrivateNumberUpdater();
        }
    }

    /**
     * 注册广播
     */
    private void registerParamReceiver() {
        // 设置号码参数
        IntentFilter intentFilter_setPrivateNumberParam = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        // Only this action is accepted; onReceive checks it again before reading any extras.
        registerBroadcastReceiver(paramReceiver, intentFilter_setPrivateNumberParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone_name_edit_back:
                PrivateNumberUtils.hideSoftKeyboard(this, v);
                finish();
                break;
            case R.id.tv_phone_name_edit_done:
                PrivateNumberUtils.hideSoftKeyboard(this, v);
                // The stored displayName is passed as the old value, so saving an unchanged name
                // closes the screen without a request.
                saveName(phoneBean.displayName, nameEdit);
                break;
            case R.id.phone_name_edit_cancel_img:
                // Clearing the text also triggers afterTextChanged, which hides the clear icon
                // again.
                nameEdit.setText("");
                cancelView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * 如果号码名称EditView的字符串为空，删除图片隐藏 否则显示
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes a whitespace-only name count as empty, so the clear icon is hidden for it
        // too.
        if (StringUtil.isEmpty(s.toString().trim())) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 保存修改后的号码名称
     */
    private void saveName(String oldName, EditText editText) {
        // Example: an input of "  Work  " becomes "Work"; if the stored name is already "Work",
        // the screen just finishes.
        String name = editText.getText().toString().trim();
        if (!StringUtil.isEmpty(name)) {
            if (name.equals(oldName)) {
                finish();
            } else {
                showLoading();

                try {
                    // The 20L and 2 here must match the cookie check and the case 2 branch in
                    // paramReceiver, or the reply is ignored and the loading indicator stays
                    // shown.
                    PrivateNumberUtils.updatePhoneSettings(phoneBean, name, 20L, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(logTag, e.getMessage());
                    // On a failure to send, the indicator is dismissed here, since no reply will
                    // arrive.
                    dismissLoading();
                }

                // 网络报错提示
                showNetworkError();
            }
        } else {
            // An empty or blank name is rejected with a warning dialog, and no request is sent.
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.warning);
            messageDialog.setMessage(R.string.Key_5080_number_name_empty);
            messageDialog.setSinglePositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    /**
     * 修改手机号参数广播
     */
    BroadcastReceiver paramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(intent.getAction())) {
                // Replies with any other cookie, or with none (read as -1), leave the loading
                // indicator as it is.
                if (intent.getIntExtra("cmdCookie", -1) == 20) {
                    int commandTag = intent.getIntExtra("command_tag", 0);
                    boolean success = intent.getBooleanExtra("param_staus", false);
                    if (success) {
                        switch (commandTag) {
                            case 2:
                                // The name is read from the field when the reply arrives, not from
                                // the value that was sent.
                                phoneBean.displayName = nameEdit.getText().toString().trim();

                                // 后台成功以后发出，更新通话记录广播
                                Intent intent2 = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                                // Limits delivery of the call-history refresh to this app's own
                                // package.
                                intent2.setPackage(getPackageName());
                                sendBroadcast(intent2);
                                break;
                        }
                        String uid = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                        // Runs for every successful reply; for tags other than 2 the record is
                        // stored unchanged.
                        PrivateNumberTableOperation.insertPhoneBean(uid, phoneBean);
                        finish();
                    } else {
                        // On failure the screen stays open, so the user can try again.
                        Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                    }

                    dismissLoading();
                }
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };
}
