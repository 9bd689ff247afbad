package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * First step of setting a dot lock: a security question (chosen in
 * SelectSecurityQuestionActivity) and its answer, kept with the account's lock
 * (AccountStore) so a forgotten pattern can be reset. It then opens CreateDotLockActivity and
 * hands its result ("dot_lock_value") back to the caller.
 */
public class SecurityQuestionActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CHOOSE_QUESTION = 1;
    private static final int REQUEST_CREATE_LOCK = 2;
    private static final int MIN_ANSWER_LENGTH = 2;

    private TextView questionLabel;
    private EditText answerEdit;
    private int questionIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_security_question_layout);

        ((Button) findViewById(R.id.back_button)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.choose_layout)).setOnClickListener(this);
        ((TextView) findViewById(R.id.set_super_pwd_qusetion_next_step_tv)).setOnClickListener(this);
        questionLabel = (TextView) findViewById(R.id.label);
        answerEdit = (EditText) findViewById(R.id.set_super_password_answer_edit_text);

        // A question saved before is shown again.
        String[] infos = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
        String[] questions = getResources().getStringArray(R.array.security_question_array);
        if (infos != null && !StringUtil.isEmpty(infos[2])) {
            try {
                int index = Integer.parseInt(infos[2]);
                if (index >= 0 && index < questions.length) {
                    questionIndex = index;
                    questionLabel.setText(questions[index]);
                }
            } catch (NumberFormatException e) {
                questionIndex = -1;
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
        case R.id.choose_layout:
            Intent choose = new Intent(this, SelectSecurityQuestionActivity.class);
            choose.putExtra("index", questionIndex);
            startActivityForResult(choose, REQUEST_CHOOSE_QUESTION);
            break;
        case R.id.set_super_pwd_qusetion_next_step_tv:
            String answer = answerEdit.getText().toString().trim();
            if (questionIndex < 0) {
                Toast.makeText(this, R.string.shape_psw_choose_question, Toast.LENGTH_SHORT).show();
                return;
            }
            if (answer.length() < MIN_ANSWER_LENGTH) {
                Toast.makeText(this, R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT).show();
                return;
            }
            long userId = AppDataManager.peekInstance().getCurrentUserId();
            AccountStore.writeSecurityQuestion(userId, this, String.valueOf(questionIndex));
            AccountStore.writeResetCode(userId, this, answer);
            startActivityForResult(new Intent(this, CreateDotLockActivity.class), REQUEST_CREATE_LOCK);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_QUESTION && resultCode == RESULT_OK && data != null) {
            questionIndex = data.getIntExtra("index", -1);
            questionLabel.setText(data.getStringExtra("question"));
        } else if (requestCode == REQUEST_CREATE_LOCK) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }
}
