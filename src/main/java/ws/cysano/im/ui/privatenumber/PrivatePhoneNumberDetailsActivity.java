package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Details of one private number of the user (extra "phone_number"): its name, the days and the
 * minutes and texts left, and the way to each of its settings and to renewing it. "go_to" 1 marks
 * an arrival right after the number was got or renewed. A number the user does not have closes
 * the screen.
 */
public class PrivatePhoneNumberDetailsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PrivatePhoneNumberDetailsActivity";

    private String phoneNumber;
    private PhoneBean phoneBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_phone_number_details);

        phoneNumber = getIntent().getStringExtra("phone_number");
        Logger.info(TAG, "phone:" + phoneNumber + ", go_to:" + getIntent().getIntExtra("go_to", -1));

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        RelativeLayout privateDetailsNameLayout = (RelativeLayout) findViewById(R.id.private_details_name_layout);
        privateDetailsNameLayout.setOnClickListener(this);
        ((TextView) privateDetailsNameLayout.findViewById(R.id.private_details_name_label)).setText(R.string.private_details_name);
        RelativeLayout privateDetailsVoicemailLayout = (RelativeLayout) findViewById(R.id.private_details_voicemail_layout);
        privateDetailsVoicemailLayout.setOnClickListener(this);
        ((TextView) privateDetailsVoicemailLayout.findViewById(R.id.private_details_voicemail_label)).setText(R.string.advan_ver_voicemail);
        RelativeLayout privateDetailsFilterLayout = (RelativeLayout) findViewById(R.id.private_details_filter_layout);
        privateDetailsFilterLayout.setOnClickListener(this);
        ((TextView) privateDetailsFilterLayout.findViewById(R.id.private_details_filter_label)).setText(R.string.advan_ver_filter);
        RelativeLayout privateDetailsNotificationLayout = (RelativeLayout) findViewById(R.id.private_details_notification_layout);
        privateDetailsNotificationLayout.setOnClickListener(this);
        ((TextView) privateDetailsNotificationLayout.findViewById(R.id.private_details_notification_label)).setText(R.string.notifications_set_hint);
        RelativeLayout privateDetailsRenewLayout = (RelativeLayout) findViewById(R.id.private_details_renew_layout);
        privateDetailsRenewLayout.setOnClickListener(this);
        ((TextView) privateDetailsRenewLayout.findViewById(R.id.private_details_renew_label)).setText(R.string.private_refill);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings screens change the stored number, so it is read again on every return.
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        phoneBean = StringUtil.isEmpty(phoneNumber) ? null
                : PrivateNumberTableOperation.getFirstPhoneBean(userId, phoneNumber);
        if (phoneBean == null || StringUtil.isEmpty(phoneBean.phoneNumber)) {
            Logger.info(TAG, "no such number of user " + userId + ": " + phoneNumber);
            finish();
            return;
        }
        showNumber();
    }

    private void showNumber() {
        ((TextView) findViewById(R.id.tv_phone)).setText(phoneBean.formatLocalNumber());
        ((TextView) findViewById(R.id.tv_name)).setText(
                StringUtil.isEmpty(phoneBean.displayName) ? "" : phoneBean.displayName);

        TextView expireText = (TextView) findViewById(R.id.tv_expire_time);
        long remainTimeMillis = (long) phoneBean.expireTime;
        if (remainTimeMillis > 0) {
            expireText.setText(getString(R.string.private_text_expireTime,
                    String.valueOf(DateUtil.millisToDays(remainTimeMillis))));
        } else {
            expireText.setText(R.string.private_text_expired);
        }
        // The remaining calling count is kept in greetingType and the texting count in callLimit.
        ((TextView) findViewById(R.id.tv_remain_mins)).setText(
                getString(R.string.private_text_remain_mins, String.valueOf(phoneBean.greetingType)));
        ((TextView) findViewById(R.id.tv_remain_texts)).setText(
                getString(R.string.private_text_remain_texts, String.valueOf(phoneBean.callLimit)));
    }

    @Override
    public void onClick(View v) {
        if (phoneBean == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.private_details_name_layout:
                openForNumber(PrivateModifyPhoneNameActivity.class);
                break;
            case R.id.private_details_voicemail_layout:
                openForNumber(VoiceMailSetActivity.class);
                break;
            case R.id.private_details_filter_layout:
                openForNumber(PrivateFilterActivity.class);
                break;
            case R.id.private_details_notification_layout:
                openForNumber(PrivateNotificationActivity.class);
                break;
            case R.id.private_details_renew_layout:
                intent = new Intent(this, PrivateRenewDetailActivity.class);
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                CodeBean codeBean = new CodeBean();
                codeBean.phoneType = phoneBean.payType;
                codeBean.phoneNumber = phoneBean.phoneNumber;
                codeBean.countryCode = phoneBean.countryCode;
                codeBean.areaCode = phoneBean.areaCode;
                codeBean.enabled = phoneBean.hidden;
                intent.putExtra("code_bean", codeBean);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void openForNumber(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        startActivity(intent);
    }
}
