package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.notification_set.NotifyContentSetActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Personal notifications of one private number (extra "phone_number"): the texts shown for its
 * text messages, its incoming calls and its missed calls. Each is set on NotifyContentSetActivity
 * (enter types 7, 8 and 9, stored with the number); like the friends' personal notifications, it
 * needs the premium features.
 */
public class PrivateNotificationActivity extends BaseActivity implements View.OnClickListener {

    private String phoneNumber;
    private NotificationSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_notification);

        phoneNumber = getIntent().getStringExtra("phone_number");
        if (StringUtil.isEmpty(phoneNumber)) {
            finish();
            return;
        }
        settings = new NotificationSettings(this);

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        RelativeLayout privateNotificationSmsLayout = (RelativeLayout) findViewById(R.id.private_notification_sms_layout);
        privateNotificationSmsLayout.setOnClickListener(this);
        ((TextView) privateNotificationSmsLayout.findViewById(R.id.private_notification_sms_label)).setText(R.string.private_msg_content);
        RelativeLayout privateNotificationCallLayout = (RelativeLayout) findViewById(R.id.private_notification_call_layout);
        privateNotificationCallLayout.setOnClickListener(this);
        ((TextView) privateNotificationCallLayout.findViewById(R.id.private_notification_call_label)).setText(R.string.notification_incomecall_content);
        RelativeLayout privateNotificationMisscallLayout = (RelativeLayout) findViewById(R.id.private_notification_misscall_layout);
        privateNotificationMisscallLayout.setOnClickListener(this);
        ((TextView) privateNotificationMisscallLayout.findViewById(R.id.private_notification_misscall_label)).setText(R.string.notification_misscall_content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settings == null) {
            return;
        }
        ChatSettings current = settings.getNotificationConfig(phoneNumber, 7);
        ((TextView) findViewById(R.id.tv_sms_content)).setText(textOf(current.notificationText));
        ((TextView) findViewById(R.id.tv_call_content)).setText(textOf(current.customMessage));
        ((TextView) findViewById(R.id.tv_misscall_content)).setText(textOf(current.missedCallText));
    }

    private String textOf(String content) {
        return content == null ? "" : content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.private_notification_sms_layout:
                openContentSet(7);
                break;
            case R.id.private_notification_call_layout:
                openContentSet(8);
                break;
            case R.id.private_notification_misscall_layout:
                openContentSet(9);
                break;
            default:
                break;
        }
    }

    private void openContentSet(int enterType) {
        if (!PremiumFeatures.isPremiumPurchased()) {
            GuideManager.startPremiumGuide("B1", this);
            return;
        }
        ChatSettings current = settings.getNotificationConfig(phoneNumber, enterType);
        String content;
        if (enterType == 7) {
            content = current.notificationText;
        } else if (enterType == 8) {
            content = current.customMessage;
        } else {
            content = current.missedCallText;
        }
        Intent intent = new Intent(this, NotifyContentSetActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("enterType", enterType);
        intent.putExtra("content", content);
        // a null text means the personal text is switched off
        intent.putExtra("choice", content == null ? 0 : 1);
        startActivity(intent);
    }
}
