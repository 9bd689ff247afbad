/*
 * Maps an issue index from 0 to 14 to its localized label. Each string is read from resources
 * through the given context on every call; nothing is cached.
 */
package ws.cysano.im.model.help;

import android.content.Context;

import ws.cysano.privatecall.R;

public class IssueLabels {

    /**
     * Returns the label of the issue type with the given index, or an empty string for an unknown index.
     */
    public String getIssueLabel(Context context, int index) {
        // The context is used only for matched indices; the default branch never touches it.
        String str = "";

        // Each case label ties one index to one resource, so renumbering a case changes what any
        // caller holding that index gets back.
        switch (index) {
        case 0:
            str = context.getString(R.string.Key_6125_cannot_login);
            break;
        case 1:
            str = context.getString(R.string.issue_product_feedback);
            break;
        case 2:
            str = context.getString(R.string.issue_connection_problem);
            break;

        case 3:
            str = context.getString(R.string.issue_message_not_received);
            break;

        case 4:
            str = context.getString(R.string.issue_self_destruct);
            break;

        case 5:
            str = context.getString(R.string.issue_no_notification);
            break;

        case 6:
            str = context.getString(R.string.issue_personal_notification);
            break;

        case 7:
            str = context.getString(R.string.issue_message_photo_video);
            break;

        case 8:
            str = context.getString(R.string.issue_export_conversation);
            break;

        case 9:
            str = context.getString(R.string.issue_my_info_is_gone);
            break;

        case 10:
            str = context.getString(R.string.issue_login_another_device);
            break;

        case 11:
            str = context.getString(R.string.issue_phone_number);
            break;

        case 12:
            str = context.getString(R.string.issue_call_plan);
            break;

        case 13:
            str = context.getString(R.string.issue_payment);
            break;

        case 14:
            str = context.getString(R.string.issue_other_issue);
            break;

        // Covers negative indices and anything above 14; assigning "" again keeps the result
        // non-null.
        default:
            str = "";
            break;
        }

        return str;
    }
}
