/*
 * Shows the current user's bound mobile number and leads to the confirmation screen that removes
 * it. The number is read once in onCreate and is not refreshed on resume. The remove button opens
 * RemoveNOConfirmActivity, and back simply finishes.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class RemoveNumberActivity extends BaseActivity implements
        View.OnClickListener {

    private AppDataManager userManager;
    private TextView numberTextView;
    private Button removeButton;
    private UserProfile phoneAccount;
    private Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remove_phoneno);
        // initViews must run first, because initData writes the number into numberTextView.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initData() {
        userManager = AppDataManager.getInstance(this);
        // 初始化取消绑定的主要号码
        phoneAccount = userManager.getCurrentUser();
        // The number is shown exactly as stored on the profile, with no formatting.
        numberTextView.setText(phoneAccount.mobile);
    }

    private void initViews() {
        removeButton = (Button) this.findViewById(R.id.remove_phoneno_button);
        removeButton.setOnClickListener(this);
        backButton = (Button) this.findViewById(R.id.remove_phoneno_back_btn);
        backButton.setOnClickListener(this);
        numberTextView = (TextView) this
                .findViewById(R.id.remove_phoneno_show_number);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two buttons falls through with no action.
        switch (v.getId()) {
            case R.id.remove_phoneno_button:
                Intent intent = new Intent();
                intent.setClass(RemoveNumberActivity.this,
                        RemoveNOConfirmActivity.class);
                startActivity(intent);
                break;
            case R.id.remove_phoneno_back_btn:
                finish();
                break;
        }
    }
}
