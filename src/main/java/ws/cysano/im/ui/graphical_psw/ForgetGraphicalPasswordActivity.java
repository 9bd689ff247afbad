/*
 * Lets the user recover from a forgotten dot pattern by answering a security question or resetting
 * through a PIN. Both options start a child activity with the same request code. When either child
 * returns RESULT_OK with "off" true, this screen removes the current user's lock data and passes
 * "off" true back to its own caller. The back button finishes without setting a result, so the
 * caller sees a cancel.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class ForgetGraphicalPasswordActivity extends BaseActivity implements
        View.OnClickListener {
    private LinearLayout answerQuestionLayout;
    private LinearLayout resetPinLayout;
    private Button backButton;
    /**
     * Shared request code for AnswerResetActivity and PinResetActivity, so both results follow one
     * branch in onActivityResult.
     */
    private final int startCode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forget_psw);
        initViews();
    }

    private void initViews() {
        answerQuestionLayout = (LinearLayout)findViewById(R.id.answer_question_layout);
        answerQuestionLayout.setOnClickListener(this);
        resetPinLayout = (LinearLayout)findViewById(R.id.reset_pin_layout);
        resetPinLayout.setOnClickListener(this);
        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case startCode:
                if (RESULT_OK == resultCode) {
                    // Only a confirmed "off" result deletes the stored lock data; cancelling or
                    // returning without the extra leaves the pattern in place and keeps this
                    // screen open.
                    if(data != null && data.getBooleanExtra("off",false)){
                        // The lock data is removed before the result is set, so
                        // DrawDotLockActivity, which receives "off" and reports "forget", never
                        // sees an old pattern still stored.
                        AccountStore.removeLockData(AppDataManager.peekInstance().getCurrentUserId(), this);
                        Intent result_intent = new Intent();
                        result_intent.putExtra("off", true);
                        setResult(RESULT_OK,result_intent);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onClick(View v) {
        // Fast repeated taps are ignored, so the same child activity is not opened twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.answer_question_layout:
                Intent intent = new Intent(this,AnswerResetActivity.class);
                startActivityForResult(intent,startCode);
                break;
            case R.id.reset_pin_layout:
                Intent intent2 = new Intent(this,PinResetActivity.class);
                startActivityForResult(intent2,startCode);
                break;
            default:
                break;
        }
    }
}
