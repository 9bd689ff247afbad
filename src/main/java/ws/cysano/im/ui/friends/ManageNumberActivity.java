/*
 * Lets the user toggle whether others can find them by searching, and opens the screen for
 * removing the bound number. The checkbox starts from the "BlockSearchMe" preference, which is
 * false when unset. Each change is sent to the client instance first and then written back under
 * the same key, so the stored value follows the last toggle. The back button only finishes the
 * activity.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

/**
 **管理电话号码
 **/
public class ManageNumberActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Holds the value read from the preference at startup; it is not updated when the checkbox
     * changes later.
     */
    private boolean hideNumber;

    private Button backButton;

    private CMCheckBox hideNumberCheckBox;

    private RelativeLayout removeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_phoneno);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs from onCreate after setContentView, because every lookup here needs the inflated
     * manage_phoneno layout.
     */
    private void initViews() {
        hideNumberCheckBox = (CMCheckBox) this
                .findViewById(R.id.manage_phoneno_hide_number_button);
        hideNumberCheckBox.setOnCheckedChangeListener(hideNumberListener);
        removeLayout = (RelativeLayout) this
                .findViewById(R.id.manage_phoneno_remove_relativelayout);
        removeLayout.setOnClickListener(this);
        backButton = (Button) this.findViewById(R.id.manage_phoneno_back_btn);
        backButton.setOnClickListener(this);
        // The listener is attached before the stored value is applied to the checkbox.
        hideNumber = PreferenceKeys.getBooleanDefaultFalse("BlockSearchMe",
                this);
        hideNumberCheckBox.setChecked(hideNumber);
    }

    /**
     * Only the hide-number checkbox uses this listener, and the switch ignores any other id.
     */
    private CMCheckBox.OnCheckedChangeListener hideNumberListener = new CMCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
            switch (checkBox.getId()) {
                // 启动与关闭不被搜索到服务
                case R.id.manage_phoneno_hide_number_button:
                    // 访问设置不可发现
                    Jucore.getInstance().getClientInstance()
                            .BlockSearchMe(0, 0, isChecked);
                    // 保存设置
                    PreferenceKeys.putBoolean2("BlockSearchMe",
                            isChecked, ManageNumberActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by the remove row and the back button. RemoveNumberActivity is started on top of this
     * screen, so leaving it comes back here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 访问RemoveNumber
            case R.id.manage_phoneno_remove_relativelayout:
                Intent intent = new Intent();
                intent.setClass(ManageNumberActivity.this,
                        RemoveNumberActivity.class);
                startActivity(intent);
                break;
            // 按返回键 关闭页面
            case R.id.manage_phoneno_back_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
