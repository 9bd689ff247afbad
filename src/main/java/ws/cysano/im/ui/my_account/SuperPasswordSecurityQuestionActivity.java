/*
 * Lets the user choose a security question and enter its answer, then moves on to the geo-fence
 * setup. initData reads the saved "question" setting and looks for the index from 0 to 19 whose
 * double MD5Digest matches it. If one matches, it shows that question and keeps the index as a
 * string; if not, the answer field stays disabled until a question is picked in
 * SelectSecurityQuestionActivity. The next step needs an answer of at least four and a network
 * connection. It stores the index and answer in AppDataManager, saves the digested index and
 * starts the geo-fence chooser, whose RESULT_OK is passed back before this activity finishes.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SuperPasswordSecurityQuestionActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Request codes that onActivityResult switches on.
     */
    private final int requestChooseQuestion = 1;
    private final int requestSetupFence = 2;
    private Button backButton;
    private RelativeLayout chooseLayout;
    private EditText answerEdit;
    private TextView questionLabel;
    private TextView nextStepText;
    /**
     * Decimal text of the chosen question's index; null or empty means no question has been chosen
     * yet.
     */
    private String questionIndex;
    private String from;

    private String[] questions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_security_question_layout);
        initViews();
        initData();
    }

    /**
     * This only binds the views and their click listeners.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
        chooseLayout.setOnClickListener(this);

        answerEdit = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
        nextStepText = (TextView) findViewById(R.id.set_super_pwd_qusetion_next_step_tv);
        nextStepText.setOnClickListener(this);

        questionLabel = (TextView) findViewById(R.id.label);
    }

    private void initData() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        questions = getResources().getStringArray(R.array.security_question_array);
        // If the saved setting equals MD5Digest(MD5Digest("3")), questionIndex becomes 3; no match
        // gives -1.
        int questionIndex = matchQuestionIndex(SettingDao.getSetting("question", SuperPasswordSecurityQuestionActivity.this));
        if (questions != null) {
            // The range check keeps -1, and any match past the end of the array, from being used
            // as an index.
            if (questionIndex >= 0 && questionIndex < questions.length) {
                this.questionIndex = questionIndex + "";
                questionLabel.setText(questions[questionIndex]);
            }
        }
        // An empty label means no question is known, so the answer cannot be typed until
        // onActivityResult enables it.
        if (StringUtil.isEmpty(questionLabel.getText().toString().trim())) {
            answerEdit.setEnabled(false);
        }
    }

    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        IClientInstance client;
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.choose_layout:
                intent = new Intent(this, SelectSecurityQuestionActivity.class);
                // Sends -1 when nothing is chosen, otherwise the parsed index, so the chooser
                // receives the current selection.
                intent.putExtra("index", StringUtil.isEmpty(questionIndex) ? -1 : Integer.valueOf(questionIndex));
                startActivityForResult(intent, requestChooseQuestion);
                break;

            case R.id.set_super_pwd_qusetion_next_step_tv:
                // The answer is trimmed and lower-cased before it is measured and stored, so case
                // and outer spaces never matter.
                String answer = answerEdit.getText().toString().trim().toLowerCase();
                int answerLength = answer.length();
                // Below four characters, the byte length in the default charset is used instead.
                // For example, two characters that take three bytes each count as 6 and pass,
                // while "abc" stays at 3 and is rejected.
                if (answerLength < 4) {
                    byte[] bytes = answer.getBytes();
                    answerLength = bytes.length;
                }
                if (answerLength >= 4) {

                    if (FileUtil.isNetworkAvailable(this)) {
                        AppDataManager appData = AppDataManager.peekInstance();
                        appData.securityQuestion = questionIndex;
                        appData.securityAnswer = answer;

                        client = Jucore.getInstance().getClientInstance();

                        // Saved in the same double-digest form that matchQuestionIndex compares
                        // against, so the choice is restored on the next launch.
                        SettingDao.saveSetting("question", client.MD5Digest(client.MD5Digest(questionIndex)), SuperPasswordSecurityQuestionActivity.this);
                        intent = new Intent(this, SuperPasswordSetupGeoFenceChooseActivity.class);
                        if ("modifypwd".equals(from)) {
                            intent.putExtra("from", "modifypwd");
                        }
                        startActivityForResult(intent, requestSetupFence);
                    } else {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setTitle(R.string.net_error_title);
                        messageDialog.setMessage(R.string.net_error2);
                        messageDialog.setPositiveButton(R.string.ok, null);
                        messageDialog.show();
                    }
                } else {
                    Toast.makeText(this, R.string.shape_psw_answer_too_short,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得InputMethodManager的实例
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                // 如果输入法在窗口上已经显示，则隐藏
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestChooseQuestion:
                // A missing result intent is ignored, whatever the result code.
                if (data == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    String question = data.getStringExtra("question");
                    if (StringUtil.isEmpty(question)) {
                        return;
                    }
                    questionLabel.setText(question);
                    answerEdit.setText("");
                    if (!answerEdit.isEnabled()) {
                        answerEdit.setEnabled(true);
                    }
                    // The index comes from the result, and is -1 if the chooser sent none.
                    questionIndex = data.getIntExtra("index", -1) + "";
                }
                break;
            case requestSetupFence:
                if (resultCode == RESULT_OK) {
                    // A finished geo-fence setup is forwarded with its data, so this screen closes
                    // too.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtil.hideKeyboard(SuperPasswordSecurityQuestionActivity.this);
    }

    /**
     * Tries indexes 0 to 19 in order and returns the first whose double MD5Digest of its decimal
     * text equals the saved value, or -1 if none does.
     */
    protected int matchQuestionIndex(String questionSaved) {
        IClientInstance client = Jucore.getInstance().getClientInstance();
        for (int i = 0; i < 20; i++) {
            String question = client.MD5Digest(client.MD5Digest(i + ""));
            if (question.equals(questionSaved)) {
                return i;
            }
        }
        return -1;
    }

}
