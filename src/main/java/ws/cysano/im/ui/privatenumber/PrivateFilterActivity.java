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
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Call filtering of one private number (extra "phone_number"): who may call it, the numbers it
 * blocks, and whether blocked calls go to voicemail or are rejected. A number the user does not
 * have closes the screen.
 */
public class PrivateFilterActivity extends BaseActivity implements View.OnClickListener {

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_filter);

        phoneNumber = getIntent().getStringExtra("phone_number");
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        PhoneBean phoneBean = StringUtil.isEmpty(phoneNumber) ? null
                : PrivateNumberTableOperation.getFirstPhoneBean(userId, phoneNumber);
        if (phoneBean == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_phone)).setText(phoneBean.formatLocalNumber());

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        RelativeLayout privateFilterPermissionLayout = (RelativeLayout) findViewById(R.id.private_filter_permission_layout);
        privateFilterPermissionLayout.setOnClickListener(this);
        ((TextView) privateFilterPermissionLayout.findViewById(R.id.private_filter_permission_label)).setText(R.string.private_filter_permission);
        RelativeLayout privateFilterBlacklistLayout = (RelativeLayout) findViewById(R.id.private_filter_blacklist_layout);
        privateFilterBlacklistLayout.setOnClickListener(this);
        ((TextView) privateFilterBlacklistLayout.findViewById(R.id.private_filter_blacklist_label)).setText(R.string.private_btn_blacklist);
        RelativeLayout privateFilterBlockCallLayout = (RelativeLayout) findViewById(R.id.private_filter_block_call_layout);
        privateFilterBlockCallLayout.setOnClickListener(this);
        ((TextView) privateFilterBlockCallLayout.findViewById(R.id.private_filter_block_call_label)).setText(R.string.private_filter_block_call);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.private_filter_permission_layout:
                intent = new Intent(this, PrivateContactPermissionActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                startActivity(intent);
                break;
            case R.id.private_filter_blacklist_layout:
                intent = new Intent(this, PrivateSetNumListActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                // type: 1 white list, 2 black list
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            case R.id.private_filter_block_call_layout:
                intent = new Intent(this, PrivateBlockCallActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
