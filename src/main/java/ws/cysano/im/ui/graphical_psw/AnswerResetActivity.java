/*
 * Asks the user to answer the security question stored with the current account's dot lock data
 * and, on a correct answer, signals that the lock can be turned off. onCreate reads the stored
 * question index and answer once through loadSecurityQuestion. onClick compares the typed answer
 * against the stored one, then broadcasts an in-package action and returns RESULT_OK with an "off"
 * flag.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class AnswerResetActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView labelView;
    private EditText answerEdit;
    private Button okButton;
    private Button backButton;

    /**
     * Trimmed stored answer; it stays null when none is stored, and then no input is accepted.
     */
    private String securityAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security_answer_layout);

        initViews();
        loadSecurityQuestion();
    }

    private void initViews() {
        labelView = (TextView)findViewById(R.id.label);
        answerEdit = (EditText)findViewById(R.id.edit_text);
        okButton = (Button)findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);

        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }

    private void loadSecurityQuestion() {
        // In the returned array, element 2 holds the question index and element 3 the answer.
        String[] infos = AccountStore.getDotLockInfo(
                AppDataManager.peekInstance().getCurrentUserId(), this);
        if (infos != null) {
            if (!StringUtil.isEmpty(infos[2])) {
                String index = infos[2];
                int secId = -1;
                try {
                    // A non-numeric index is only logged; secId stays -1, so the label keeps its
                    // layout text.
                    secId = Integer.valueOf(index);
                } catch (Throwable e) {
                    Logger.error("AnswerResetActivity", "index error");
                }
                String[] questions = getResources().getStringArray(
                        R.array.security_question_array);
                // The index must fall inside the question array, e.g. with five questions only 0
                // to 4 pick a label.
                if (questions != null && secId > -1 && secId < questions.length) {
                    labelView.setText(questions[secId]);
                }
            }
            if (!StringUtil.isEmpty(infos[3])) {
                securityAnswer = infos[3].trim();
            }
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
            // Both sides are trimmed and compared ignoring case, so a stored "Blue" accepts " blue
            // " as typed.
            if (StringUtil.isEmpty(securityAnswer)
                    || !securityAnswer.equalsIgnoreCase(answerEdit.getText()
                            .toString().trim())) {// Security answer is wrong!
                Toast.makeText(this, R.string.shape_psw_answer_wrong,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Security answer is right
            Toast.makeText(this, R.string.shape_psw_answer_right,
                    Toast.LENGTH_SHORT).show();

            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            Intent fake_password_intent = new Intent(
                    "ws.cysano.im.model.constant.ACTION_PIN");
            String packageName = AppDataManager.peekInstance().getContext()
                    .getPackageName();
            fake_password_intent.setPackage(packageName);
            sendBroadcast(fake_password_intent);

            // The caller reads the "off" extra from the result to learn that the check passed.
            Intent data = new Intent();
            data.putExtra("off", true);
            setResult(RESULT_OK, data);

            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach the activity, so tapping empty space dismisses
        // the keyboard of the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null
                    && this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager) this
                        .getSystemService(INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground, including after OK or Back
        // call finish.
        KeyboardUtil.hideKeyboard(this);
    }
}
