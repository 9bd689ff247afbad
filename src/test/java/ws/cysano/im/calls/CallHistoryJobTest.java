package ws.cysano.im.calls;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.SortableItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.virtual_number.call.PstnCallLogger;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Call history: a call to a friend and a call missed on a private number are both listed on the
 * call history screen. The missed call is logged against the user's private number with both
 * numbers and the caller's country code.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest {
    private static final String LOCAL = "12125550133";
    private static final String CALLER = "13105550177";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    /** the history rows, without the list's header */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void friendCallAndMissedPrivateCallAreListed() throws Exception {
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        Friend friend = new Friend(3003L, 6006L, "13900000003", 0);
        friend.nickName = "Carol";
        AppDataManager.peekInstance().getFriends().saveFriend(friend, RuntimeEnvironment.getApplication());
        AppDataManager.peekInstance().getFriends().addToCache(friend);
        assertTrue(new CallRecord(3003L, 2, "00:01:05", "2026-12-14 10:00:00", 0, userId)
                .save(RuntimeEnvironment.getApplication()));

        // an inbound call on the private number that was not answered
        CallsTestSupport.addNumber(LOCAL, 30);
        SessionRecord missed = new SessionRecord();
        missed.mode = 2;
        missed.code = 0;
        missed.hostName = LOCAL;
        missed.token = CALLER;
        missed.flags = 1;
        missed.protocol = 1;
        new PstnCallLogger().saveCallHistory(missed);
        List<HistoryBean> logged = PrivateHistoryTable.getCallHistory(String.valueOf(userId), 10);
        assertEquals(1, logged.size());
        assertEquals(CALLER, logged.get(0).rawNumber);
        assertEquals(LOCAL, logged.get(0).dialNumber);
        assertEquals(1, logged.get(0).countryCode);
        assertEquals(0, logged.get(0).state);

        final CallHistoryManagerActivity history = Robolectric.buildActivity(CallHistoryManagerActivity.class,
                new Intent()).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.call_history_manager_listView);
        CallsTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(2, rows(list).getCount());
            }
        });
        ListAdapter adapter = rows(list);
        boolean friendRow = false;
        boolean privateRow = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            SortableItem item = (SortableItem) adapter.getItem(i);
            if (item.compareByName == 1) {
                friendRow = ((CallRecord) item.data).friendId == 3003L;
            } else if (item.compareByName == 2) {
                privateRow = CALLER.equals(((Friend) item.data).historyBean.rawNumber);
            }
        }
        assertTrue(friendRow);
        assertTrue(privateRow);
    }

    @Test
    public void callIconOnACallWithSomeoneNoLongerAFriendKeepsTheScreen() throws Exception {
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        // a call with 3005, who is no longer among the friends
        assertTrue(new CallRecord(3005L, 2, "00:00:30", "2026-12-14 11:00:00", 0, userId)
                .save(RuntimeEnvironment.getApplication()));
        AccountTestSupport.connect();

        CallHistoryManagerActivity history = Robolectric.buildActivity(CallHistoryManagerActivity.class,
                new Intent()).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.call_history_manager_listView);
        CallsTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(1, rows(list).getCount());
            }
        });
        shadowOf(list).populateItems();
        View row = list.getChildAt(list.getHeaderViewsCount());
        row.findViewById(R.id.call_history_manager_item_call_icon_imageView).performClick();
        CallsTestSupport.pause();

        assertFalse(history.isFinishing());
        for (Intent started = shadowOf(history).getNextStartedActivity(); started != null;
                started = shadowOf(history).getNextStartedActivity()) {
            assertFalse(CallActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
