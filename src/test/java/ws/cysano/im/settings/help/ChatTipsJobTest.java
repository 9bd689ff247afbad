package ws.cysano.im.settings.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.others.help.FriendTipsTricksActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.ui.privatenumber.PrivateFilterActivity;
import ws.cysano.privatecall.R;

/**
 * The help of a chat: a friend's chat opens the friend tips, a private number's chat opens the
 * tips for that number (ChatListViewActivity passes it as "phone_number"); their rows and links
 * lead to the settings they tell of.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTipsJobTest {

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
    }

    /** Expands the header with the given title and returns the text of its first detail row. */
    private static TextView openDetail(Activity screen, String header) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.tips_tricks_listview);
        TreeViewAdapter tree = (TreeViewAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < tree.getCount(); i++) {
            if (header.equals(((HelpItem) tree.getItem(i)).getTitle())) {
                row = i;
            }
        }
        list.performItemClick(null, row, 0);
        list.setSelection(row + 1);
        ShadowLooper.idleMainLooper();
        return (TextView) list.getChildAt(row + 1 - list.getFirstVisiblePosition()).findViewById(R.id.content);
    }

    private static String linkText(TextView content) {
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        String link = text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString();
        SettingsTestSupport.pressLink(content, link);
        return link;
    }

    @Test
    public void friendTipsLeadToTheirSettings() throws Exception {
        FriendTipsTricksActivity tips = Robolectric.buildActivity(FriendTipsTricksActivity.class, new Intent())
                .setup().get();
        ListView list = (ListView) tips.findViewById(R.id.tips_tricks_listview);

        // the self-destruct row opens the chat lock illustration
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(tips).getNextStartedActivity();
        assertEquals(ChatLockIllustrateActivity.class.getName(), next.getComponent().getClassName());

        // "more tips" (one but last row) opens all the tips and tricks
        list.performItemClick(null, list.getAdapter().getCount() - 2, 0);
        next = shadowOf(tips).getNextStartedActivity();
        assertEquals(TipsTricksActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void numberTipsShowThatNumberAndLinkToItsFilter() throws Exception {
        PhoneBean phone = new PhoneBean();
        phone.countryCode = 1;
        phone.areaCode = 212;
        phone.phoneNumber = "12125550123";
        phone.expireTime = 30 * 24d * 3600 * 1000;
        phone.callLimit = 50;
        PrivateNumberTableOperation.insertPhoneBean(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phone);

        PhoneNumberTipsTricksActivity tips = Robolectric.buildActivity(PhoneNumberTipsTricksActivity.class,
                new Intent().putExtra("phone_number", "12125550123")).setup().get();
        assertFalse(tips.isFinishing());

        TextView detail = openDetail(tips, tips.getString(R.string.phone_number_tips_tricks_custom_notification));
        assertEquals(tips.getString(R.string.tips_tricks_goto_setup_personalized_notification), linkText(detail));
        Intent next = shadowOf(tips).getNextStartedActivity();
        assertEquals(PrivateFilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12125550123", next.getStringExtra("phone_number"));
    }
}
