package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Takes the reset PIN that was mailed when the dot lock was set (kept in the answer slot of
 * AccountStore.getDotLockInfo). A matching PIN broadcasts ACTION_PIN within this package and
 * returns RESULT_OK with "off" set to true, so the lock is turned off.
 */
public class PinResetActivity extends BaseActivity implements View.OnClickListener {
    private EditText pinEdit;
    private String resetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security_answer_layout);

        TextView labelView = (TextView) findViewById(R.id.label);
        labelView.setText(R.string.shape_psw_enter_reset_pin);
        pinEdit = (EditText) findViewById(R.id.edit_text);
        ((Button) findViewById(R.id.ok_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.back_button)).setOnClickListener(this);

        String[] infos = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
        if (infos != null && !StringUtil.isEmpty(infos[3])) {
            resetCode = infos[3].trim();
        }
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;
        case R.id.ok_button:
            // With no stored PIN every input is rejected.
            if (StringUtil.isEmpty(resetCode)
                    || !resetCode.equalsIgnoreCase(pinEdit.getText().toString().trim())) {
                Toast.makeText(this, R.string.shape_psw_pin_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent pinIntent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            pinIntent.setPackage(AppDataManager.peekInstance().getContext().getPackageName());
            sendBroadcast(pinIntent);

            Intent data = new Intent();
            data.putExtra("off", true);
            setResult(RESULT_OK, data);
            finish();
            break;
        default:
            break;
        }
    }
}
