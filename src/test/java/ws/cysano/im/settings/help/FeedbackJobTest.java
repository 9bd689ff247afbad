package ws.cysano.im.settings.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.model.help.IssueLabels;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.privatecall.R;

/**
 * Help and feedback: from the settings tab the user opens feedback, picks the connection issue,
 * writes the text and sends it; the app hands a mail with the issue type and the text, addressed
 * to support, to the mail chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    @Before
    public void startedApp() throws Exception {
        SettingsTestSupport.freshSession();
    }

    @Test
    public void feedbackGoesOutAsMailWithIssueType() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();
        IssueTypeActivity issues = SettingsTestSupport.follow(more,
                R.id.setting_feedback_relativelayout, IssueTypeActivity.class);
        FeedbackActivity feedback = SettingsTestSupport.follow(issues,
                R.id.issue_connection_relativelayout, FeedbackActivity.class);

        ((EditText) feedback.findViewById(R.id.feedback_editview)).setText("cannot connect on wifi");
        SettingsTestSupport.tap(feedback, R.id.feedback_submit_btn);

        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            chooser = shadowOf(feedback).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@secure-chat.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("ID:"));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(new IssueLabels().getIssueLabel(feedback, 2)));
        assertTrue(text, text.endsWith("cannot connect on wifi"));
    }
}
