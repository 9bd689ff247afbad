/*
 * Turns tip text into a SpannableString in which a localized phrase, chosen by tip id, becomes a
 * clickable link that opens a settings page for that id. getInstance must run before buildTipText,
 * because the resource lookups, the red highlight and the link clicks all use the static context
 * it sets. setActivityState affects only which phrase id 300 uses. For each pattern, only the last
 * match in the text gets the span, and id 301 also colours a second phrase red.
 */
package ws.cysano.im.model.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.chat.SettingsNavigator;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class TipsHelper {
    /**
     * Used only by case 300, together with currentActivity.
     */
    private boolean isFirstLogin;
    private String currentActivity;

    private static TipsHelper instance = null;
    public static Context context;

    /**
     * The static context is replaced on every call, not just the first, so the latest caller's
     * Context serves all later lookups and clicks.
     */
    public static TipsHelper getInstance(Context context) {
        TipsHelper.context = context;
        if (instance == null) {
            TipsHelper.context = context;
            instance = new TipsHelper();
        }

        return instance;
    }

    public void setActivityState(String activityName, boolean isFirstLogin) {
        currentActivity = activityName;
        this.isFirstLogin = isFirstLogin;
    }

    public SpannableString buildTipText(int id, String srcTxt, String field) {
        // Ids without a case keep this empty pattern, whose matches are all zero-length, so the
        // end > start check adds no link.
        String regex = "";
        String colorRegex = "";
        switch (id) {
        case 1:
            regex = context.getString(R.string.tips_tricks_goto_do_not_disturb);
            break;

        case 2:
            regex = context.getString(R.string.tips_tricks_goto_setup_personalized_notification);
            break;

        case 5:
            regex = context.getString(R.string.tips_tricks_goto_hide_login_screen);
            break;

        case 6:
            regex = context.getString(R.string.tips_tricks_goto_setup_customized_open_screen);
            break;

        case 7:
            regex = context.getString(R.string.tips_tricks_goto_use_strong_password);
            break;

        case 8:
            regex = context.getString(R.string.tips_tricks_goto_auto_lock_in_background);
            break;

        case 9:
            regex = context.getString(
                    R.string.Key_5079_tips_email_alarm_link_2);
            break;

        case 10:
            regex = context.getString(
                    R.string.Key_5075_tips_email_alarm_link);
            break;

        case 11:
            regex = context.getString(R.string.tips_tricks_goto_dot_lock_for_cysano_vault);
            break;

        case 12:
            regex = context.getString(R.string.tips_tricks_goto_hide_online_status);
            break;

        case 13:
            regex = context.getString(R.string.tips_tricks_goto_hide_register_phone_number);
            break;

        case 15:
            regex = context.getString(R.string.tips_tricks_goto_remote_erase_message);
            break;

        case 16:
            regex = context.getString(R.string.tips_tricks_goto_use_decoy_password);
            break;

        case 17:
            regex = context.getString(R.string.tips_tricks_goto_block_unwanted_call);
            break;

        // Ids 17 and 18 share one phrase, as do 25 to 28, 2 and 29, and 15 and 31; the span
        // receives the id, not the phrase, so openSettingsPage can still tell them apart.
        case 18:
            regex = context.getString(R.string.tips_tricks_goto_block_unwanted_call);
            break;

        case 24:
            regex = context.getString(R.string.friend_tips_tricks_goto_msg_secure_set);
            break;

        case 25:
            regex = context.getString(R.string.phone_number_tips_tricks_here_click);
            break;

        case 26:
            regex = context.getString(R.string.phone_number_tips_tricks_here_click);
            break;

        case 27:
            regex = context.getString(R.string.phone_number_tips_tricks_here_click);
            break;

        case 28:
            regex = context.getString(R.string.phone_number_tips_tricks_here_click);
            break;

        case 29:
            regex = context.getString(R.string.tips_tricks_goto_setup_personalized_notification);
            break;

        case 31:
            regex = context.getString(R.string.tips_tricks_goto_remote_erase_message);
            break;

        case 300:
            // Uses the rewrite_ string when a super password is active, or when currentActivity is
            // FirstLoginHelpActivity and isFirstLogin is false. For example, that activity with
            // isFirstLogin true and no super password gives the Key_6311 string.
            regex = !SuperPassword.isSuperPasswordActive() && !("FirstLoginHelpActivity".equals(currentActivity) && !isFirstLogin) ?
                    context.getString(R.string.Key_6311_login_restore_a_6_click) :
                      context.getString(R.string.rewrite_Key_6311_login_restore_a_6_click);
            break;

        case 301:
            regex = context.getString(R.string.Key_6568_qa_phone_link_a3);
            colorRegex = context.getString(R.string.Key_6567_qa_phone_link_a2);
            break;

        default:
            break;
        }

        SpannableString spannableString = new SpannableString(srcTxt);
        // The resource text is compiled as a regular expression, not quoted, so any regex
        // metacharacters in a translation keep their regex meaning.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(srcTxt);

        String subString = "";
        int start = 0;
        int end = 0;
        // Each find overwrites the bounds, so only the last occurrence becomes a link; if the
        // phrase appears twice, the first one stays plain.
        while (matcher.find()) {
             subString = matcher.group();
             start = matcher.start();
             end = matcher.end();
         }

        if (end > 0 && end > start) {
            if (!StringUtil.isEmpty(subString))
                spannableString.setSpan(new TipLinkSpan(subString, id, field), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Only id 301 sets colorRegex, so only that tip gets the extra red span.
        if (!StringUtil.isEmpty(colorRegex)) {
            highlightRed(spannableString, colorRegex, srcTxt);
        }


        return spannableString;
    }

    /**
     * Uses the same matching as buildTipText: the last match of redRegex in srcText is coloured
     * text_red, and no span is added when nothing non-empty matches.
     */
    private void highlightRed(SpannableString spannableString, String redRegex, String srcText) {
        int start = 0;
        int end = 0;
        Pattern pattern = Pattern.compile(redRegex);
        Matcher matcher = pattern.matcher(srcText);
        String subString = "";
        while (matcher.find()) {
             subString = matcher.group();
             start = matcher.start();
             end = matcher.end();
        }

        if (end > 0 && end > start) {
            if (!StringUtil.isEmpty(subString))
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_red)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * An inner class, so clicks reach the outer static context; type is the tip id and extra is
     * the field passed to buildTipText.
     */
    @SuppressLint("NewApi")
    class TipLinkSpan extends ClickableSpan implements View.OnClickListener {
        private String text;
        private int type;
        private String extra;

        public TipLinkSpan(String text, int type, String extra) {
            this.text = text;
            this.type = type;
            this.extra = extra;
        }

        @Override
        public void onClick(View widget) {
            int type = this.type;
            SettingsNavigator navigator = new SettingsNavigator();
            // Opens the page with the stored static context rather than the widget's own, so it
            // depends on getInstance having run with a usable Context.
            navigator.openSettingsPage(context, type, extra);
        }
    }
}
