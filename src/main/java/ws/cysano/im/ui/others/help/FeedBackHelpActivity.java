/*
 * Shows a help article for one feedback issue. The issue id from the launching intent selects a
 * title through IssueLabels and a body text through setContentForIssue. For some issues, linkify
 * turns phrases inside the body into clickable spans, and tapping one opens a settings page
 * through SettingsNavigator. The continue button forwards the original intent extras to
 * FeedbackActivity, so the feedback form receives the same issue context.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.help.IssueLabels;
import ws.cysano.im.model.chat.SettingsNavigator;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class FeedBackHelpActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "FeedBackHelpActivity";

    /**
     * Issue id read from the feedback_issue_id extra, 0 when absent; only ids 4 to 13 have body
     * text.
     */
    private int issueId;
    private TextView contentTextView;
    private TextView titleTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_feedback_help_content);
        // Views must be found before loadIssue, which writes into both text views.
        findViews();
        loadIssue();
    }

    private void findViews() {
        contentTextView = (TextView)findViewById(R.id.help_content_textview);
        titleTextView = (TextView)findViewById(R.id.feedback_help_title_textview);
    }
    private void loadIssue(){
        issueId = getIntent().getIntExtra("feedback_issue_id", 0);
        IssueLabels labels = new IssueLabels();
        titleTextView.setText(labels.getIssueLabel(this, issueId));
        setContentForIssue(issueId);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {
        // Ignores taps that DoubleClickGuard reports as a fast repeat, so one press cannot open
        // the feedback screen twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();

        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;
        case R.id.btn_goon_feedback:
            // goto feedback activity
            intent = new Intent();
            // Copies every extra of the intent that opened this screen, including
            // feedback_issue_id, onto the new intent.
            intent.putExtras(getIntent());
            intent.setClass(this, FeedbackActivity.class);
            startActivityForResult(intent, 101);
            break;
        default:
            break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            default:
                break;
            }
        }
    }

    /**
     * The phrase is compiled as a regular expression, so any characters with pattern meaning in it
     * are read as pattern syntax. Only the first match in the text gets a FeedBackLinkSpan, and a
     * phrase that is not found adds nothing.
     */
    private void linkify(String content,Spannable spannable)
    {
        Pattern pattern = Pattern.compile(content);
        Matcher matcher = pattern.matcher(spannable.toString());
        if(matcher.find())
        {
            String s = matcher.group();
            // The span carries the matched text, which FeedBackLinkSpan later compares with the
            // resource strings to decide which settings page to open.
            spannable.setSpan(new FeedBackLinkSpan(s), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setContentForIssue(int issueId){
        SpannableString messageString = null;
        String messageStr;
        switch (issueId) {
        // Each case builds the body from string resources; issue 4 joins two messages separated by
        // a blank line.
        case 4:
            //self destruct
            messageStr = getString(R.string.Key_5058_feedback_self_destruct_message);
            messageStr += "\n\n";
            messageStr += getString(R.string.Key_5059_tips_SMS_pic_content_1);
            messageString = new SpannableString(messageStr);
            break;
        case 5:
            //notification alerts
            messageStr = getString(R.string.feedback_help_no_notification_alert);
            messageString = new SpannableString(messageStr);
            // Two phrases in the same body are made clickable, each leading to its own settings
            // page.
            String regContent = getString(R.string.feedback_help_goto_notification_alert);
            String regContent1 = getString(R.string.feedback_help_goto_personal_notification);
            linkify(regContent,messageString);
            linkify(regContent1,messageString);
            break;
        case 6:
            //Personalized notification
            messageStr = getString(R.string.feedback_help_personalized_notification);
            messageString = new SpannableString(messageStr);
            regContent = getString(R.string.feedback_help_goto_personalized_notification);
            linkify(regContent,messageString);
            break;
        case 7:
            //Save message_photo video
            messageStr = getString(R.string.feedback_help_save_message_photo_video);
            messageString = new SpannableString(messageStr);
            break;
        case 8:
            //Export conversation history
            messageStr = getString(R.string.feedback_help_export_conversation_history);
            messageString = new SpannableString(messageStr);
            break;
        case 9:
            //Some of my information was gone
            messageStr = getString(R.string.feedback_help_info_gone);
            messageString = new SpannableString(messageStr);
                break;
        case 10:
            //restore info
            boolean isSuperpasswordActive = SuperPassword.isSuperPasswordActive();
            if (isSuperpasswordActive) {
                messageStr = getString(R.string.rewrite_Key_5064_feedback_help_restore);
            } else {
                messageStr = getString(R.string.Key_5064_feedback_help_restore);
            }

            messageString = new SpannableString(messageStr);
            regContent = getString(R.string.feedback_help_goto_login_account);
            linkify(regContent,messageString);

            break;
        case 11:
            // CysaNo phone number
            messageStr = getString(R.string.feedback_help_cysano_phone_number);
            messageString = new SpannableString(messageStr);
            break;
        case 12:
            // Calling plan
            messageStr = getString(R.string.feedback_help_calling_plan);
            messageString = new SpannableString(messageStr);
            break;
        case 13:
            //Payment
            messageStr = getString(R.string.feedback_help_payment);
            messageString = new SpannableString(messageStr);
            break;

        default:
            break;
        }
        // Ids without a case leave messageString null, so the body text view is not set at all.
        if(messageString!=null)
        {
            contentTextView.setText(messageString);
            // LinkMovementMethod routes taps on ClickableSpan ranges to their onClick; without it
            // the spans would show but not respond.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * An inner class, so onClick can call getString and pass the enclosing activity to
     * SettingsNavigator.
     */
    public class FeedBackLinkSpan extends ClickableSpan implements View.OnClickListener {
        private String linkString;

        public FeedBackLinkSpan(String s) {
            linkString = s;
        }

        /**
         * Picks the settings page by which phrase was tapped. The notification-alert phrase passes
         * 1, the personal and the personalized notification phrases both pass 2, and the
         * login-account phrase passes 3, each with an empty string. Any other text does nothing.
         */
        public void onClick(View view) {
            if (linkString.equals(getString(R.string.feedback_help_goto_notification_alert))) {
                SettingsNavigator settingsNavigator = new SettingsNavigator();
                settingsNavigator.openSettingsPage(FeedBackHelpActivity.this, 1, "");
            } else if (linkString.equals(getString(R.string.feedback_help_goto_personal_notification))) {
                SettingsNavigator settingsNavigator = new SettingsNavigator();
                settingsNavigator.openSettingsPage(FeedBackHelpActivity.this, 2, "");
            } else if (linkString.equals(getString(R.string.feedback_help_goto_personalized_notification))) {
                SettingsNavigator settingsNavigator = new SettingsNavigator();
                settingsNavigator.openSettingsPage(FeedBackHelpActivity.this, 2, "");
            } else if (linkString.equals(getString(R.string.feedback_help_goto_login_account))) {
                SettingsNavigator settingsNavigator = new SettingsNavigator();
                settingsNavigator.openSettingsPage(FeedBackHelpActivity.this, 3, "");
            }
        }

    }

}
