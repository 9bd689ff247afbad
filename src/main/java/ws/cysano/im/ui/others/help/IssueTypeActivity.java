/*
 * Lets the user pick a support issue category and either returns the chosen issue id to the caller
 * or opens a follow-up screen for it. Each category row is mapped in onClick to a fixed id from 1
 * to 14, and openFeedback decides what to do with that id. The decision rests on the
 * "issue_only_get_issueId" extra, which initViews reads into onlyGetIssueId during onCreate, so it
 * is set before any click can arrive. In picker mode the id goes back through setResult. Otherwise
 * ids 1–3 and 14 open FeedbackActivity and ids 4–13 open FeedBackHelpActivity, both under request
 * code 101.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

public class IssueTypeActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = "IssueTypeActivity";

    /**
     * Picker mode: when true, a chosen id is returned to the caller instead of opening a follow-up
     * screen; false unless the launching intent says otherwise.
     */
    private boolean onlyGetIssueId = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_issue_type);
        initViews();
    }

    private void initViews() {
        onlyGetIssueId = getIntent().getBooleanExtra("issue_only_get_issueId", false);
        // When the pay dialog is disabled the payment row is removed, so id 13 cannot be chosen
        // from this screen.
        if (FileUtil.isPayDialogDisabled(this)) {
            findViewById(R.id.issue_payment_relativelayout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped, so one row cannot start two
        // activities.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        // Each row maps to a fixed issue id (product feedback 1 … other issue 14); the caller and
        // the follow-up screens receive these numbers as "feedback_issue_id", so renumbering a row
        // changes what they see.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            // ------------------------ product feedback -----------------------------------------
            case R.id.issue_product_feedback_relativelayout:
                openFeedback(1);
                break;

            case R.id.issue_connection_relativelayout:
                openFeedback(2);
                break;
            case R.id.issue_message_not_received_relativelayout:
                openFeedback(3);
                break;
            case R.id.issue_self_destruct_relativelayout:
                openFeedback(4);
                break;
            case R.id.issue_no_notification_relativelayout:
                openFeedback(5);
                break;
            case R.id.issue_personal_notification_relativelayout:
                openFeedback(6);
                break;
            case R.id.issue_message_photo_video_relativelayout:
                openFeedback(7);
                break;
            case R.id.issue_export_conversation_relativelayout:
                openFeedback(8);
                break;
            case R.id.issue_my_info_is_gone_relativelayout:
                openFeedback(9);
                break;
            case R.id.issue_login_another_device_relativelayout:
                openFeedback(10);
                break;

            case R.id.issue_phone_number_relativelayout:
                openFeedback(11);
                break;
            // ----------------------------- call issue -----------------------------------------
            case R.id.issue_call_plan_relativelayout:
                openFeedback(12);
                break;

            // ----------------------------- payment -----------------------------------------
            case R.id.issue_payment_relativelayout:
                openFeedback(13);
                break;

            // ----------------------------- other issue -----------------------------------------
            case R.id.issue_other_issue_relativelayout:
                openFeedback(14);
                break;

            default:
                break;
        }
    }

    private void openFeedback(int feedback_issue_id) {
        // In picker mode the id is handed back with RESULT_OK and the screen closes; for example,
        // tapping the call-plan row returns feedback_issue_id 12.
        if (onlyGetIssueId) {
            Intent intent = new Intent();
            intent.putExtra("feedback_issue_id", feedback_issue_id);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent();

            // The id picks the target: 1, 2, 3 and 14 go to FeedbackActivity, 4 through 13 go to
            // FeedBackHelpActivity, and each carries the id as "feedback_issue_id".
            switch (feedback_issue_id) {
                case 1:
                case 2:
                case 3:
                case 14:
                    intent.setClass(this, FeedbackActivity.class);
                    intent.putExtra("feedback_issue_id", feedback_issue_id);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    intent.putExtra("feedback_issue_id", feedback_issue_id);
                    intent.setClass(this, FeedBackHelpActivity.class);
                    break;
                default:
                    break;
            }
            // All follow-up screens are started under request code 101; onActivityResult receives
            // their results but acts on no request code.
            startActivityForResult(intent, 101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    break;
            }
        }
    }

}
