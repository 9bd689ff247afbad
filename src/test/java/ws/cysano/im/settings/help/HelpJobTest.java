package ws.cysano.im.settings.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.ui.others.help.FeedBackHelpActivity;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.privatecall.R;

/**
 * Help: from the settings tab the user opens help, then "no notifications" among the issues; the
 * help text links to the notification settings, and "still need help" goes on to the feedback
 * form for that issue. A tip among the tips and tricks links to the setting it tells of.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
    }

    @Test
    public void issueHelpLinksToItsSettingsAndToFeedback() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();
        HelpActivity help = SettingsTestSupport.follow(more, R.id.more_help_rl, HelpActivity.class);
        IssueTypeActivity issues = SettingsTestSupport.follow(help,
                R.id.help_feedback_relativelayout, IssueTypeActivity.class);
        FeedBackHelpActivity answer = SettingsTestSupport.follow(issues,
                R.id.issue_no_notification_relativelayout, FeedBackHelpActivity.class);

        TextView content = (TextView) answer.findViewById(R.id.help_content_textview);
        Spanned text = (Spanned) content.getText();
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
        SettingsTestSupport.pressLink(content, answer.getString(R.string.feedback_help_goto_notification_alert));
        Intent next = shadowOf(answer).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());

        SettingsTestSupport.tap(answer, R.id.btn_goon_feedback);
        next = shadowOf(answer).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("feedback_issue_id", 0));
    }

    @Test
    public void tipLinksToItsSetting() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();
        HelpActivity help = SettingsTestSupport.follow(more, R.id.more_help_rl, HelpActivity.class);
        TipsTricksActivity tips = SettingsTestSupport.follow(help, R.id.help_tips_relativelayout,
                TipsTricksActivity.class);

        // the tree opens collapsed: open the topics down to the quiet-hours tip
        ListView list = (ListView) tips.findViewById(R.id.tips_tricks_listview);
        TreeViewAdapter tree = (TreeViewAdapter) list.getAdapter();
        String quietHours = tips.getString(R.string.tips_tricks_do_not_disturb_details);
        HelpItem tip = null;
        for (HelpItem item : tree.getAllItems()) {
            if (quietHours.equals(item.getTitle())) {
                tip = item;
            }
        }
        java.util.LinkedList<HelpItem> path = new java.util.LinkedList<>();
        for (HelpItem at = tip; at.getParentId() != -1; ) {
            for (HelpItem item : tree.getAllItems()) {
                if (item.getId() == at.getParentId()) {
                    at = item;
                }
            }
            path.addFirst(at);
        }
        for (HelpItem topic : path) {
            list.performItemClick(null, tree.getItems().indexOf(topic), 0);
        }
        int row = tree.getItems().indexOf(tip);
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        TextView content = (TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(tips.getString(R.string.tips_tricks_goto_do_not_disturb),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        SettingsTestSupport.pressLink(content, tips.getString(R.string.tips_tricks_goto_do_not_disturb));

        Intent next = shadowOf(tips).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
    }
}
