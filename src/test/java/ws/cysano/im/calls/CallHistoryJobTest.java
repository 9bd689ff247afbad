package ws.cysano.im.calls;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import ws.cysano.im.ui.privatenumber.PrivateHistoryActivity;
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

    /** The phone's address book: Eve, contact 7, with the caller's number as her mobile. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(Contacts.Phones.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] { "person", "type", "number", "label" });
                phones.addRow(new Object[] { 7, 2, CALLER, null });
                return phones;
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { "_id", "display_name" });
            if (uri.equals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7))
                    || uri.equals(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, CALLER))) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = "display_name".equals(cursor.getColumnName(i)) ? "Eve" : 7;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void callerInThePhonesAddressBookGetsTheBlacklistRow() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(AddressBook.class).create(Contacts.AUTHORITY);
        CallsTestSupport.addNumber(LOCAL, 30);
        SessionRecord missed = new SessionRecord();
        missed.mode = 2;
        missed.hostName = LOCAL;
        missed.token = CALLER;
        missed.flags = 1;
        missed.protocol = 1;
        new PstnCallLogger().saveCallHistory(missed);

        CallHistoryManagerActivity history = Robolectric.buildActivity(CallHistoryManagerActivity.class,
                new Intent()).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.call_history_manager_listView);
        CallsTestSupport.waitFor(() -> assertEquals(1, rows(list).getCount()));
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        PrivateHistoryActivity number = Robolectric.buildActivity(PrivateHistoryActivity.class, open).setup().get();
        ListView numberList = (ListView) number.findViewById(R.id.lv_history);
        shadowOf(numberList).populateItems();

        // the blacklist row below the history says whether the caller is on the black list
        assertEquals(number.getString(R.string.private_blacklist_add_number),
                ((TextView) number.findViewById(R.id.rl_blacklist_textview)).getText().toString());
    }
}
