package ws.cysano.im.core;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.db.PrivateDocTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's tables: a row written through the class the job writes with comes back through the
 * class the job reads with (messages, friends, private numbers, private documents, call history).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobTest {
    private Context context;
    private int userId;

    @Before
    public void session() {
        KexinApp.isStartupDone = true;
        context = RuntimeEnvironment.getApplication();
        AppDataManager.getInstance(context).loadUserData("1");
        userId = AppDataManager.peekInstance().getCurrentUserId();
        LocalKeyManager keys = new LocalKeyManager();
        keys.generateOwnerKey();
        keys.addFirstUserKey(userId);
    }

    @Test
    public void messageIsStoredAndListed() {
        ChatGroupMessage sent = new ChatGroupMessage();
        sent.chatGroupId = 11;
        sent.jucoreMsgId = 9001L;
        sent.message = "hello there";
        sent.isSelf = 1;
        sent.time = "2026-12-14 10:00:00";
        assertTrue(ChatGroupMessageTableOperation.insertMessage(sent, context, userId, 1) > 0);

        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
        ChatGroupMessageTableOperation.loadMessageList(list, 11, 20, context, userId, false);
        assertEquals(1, list.size());
        assertEquals("hello there", list.get(0).message);
        assertEquals(9001L, list.get(0).jucoreMsgId);
    }

    @Test
    public void friendIsStoredAndFound() {
        Friend friend = new Friend(3003L, 6006L, "13900000003", 0);
        friend.nickName = "Carol";
        AppDataManager.peekInstance().getFriends().saveFriend(friend, context);

        Friend read = FriendDao.getFriendByUserId(6006L, context);
        assertNotNull(read);
        assertEquals("Carol", read.nickName);
        assertEquals("13900000003", read.number);
    }

    @Test
    public void privateNumberIsStoredAndListed() {
        PhoneBean phone = new PhoneBean();
        phone.countryCode = 1;
        phone.areaCode = 212;
        phone.phoneNumber = "12125550133";
        phone.displayName = "Work";
        phone.expireTime = 30 * 24d * 3600 * 1000;
        assertTrue(PrivateNumberTableOperation.insertPhoneBean(String.valueOf(userId), phone));

        List<PhoneBean> phones = PrivateNumberTableOperation.getAllPhones(String.valueOf(userId));
        assertEquals(1, phones.size());
        assertEquals("12125550133", phones.get(0).phoneNumber);
        assertEquals("Work", phones.get(0).displayName);
    }

    @Test
    public void privateDocStateIsStoredAndUpdated() {
        assertTrue(PrivateDocTable.insertState(77L, context, 1));
        assertEquals(1, PrivateDocTable.getState(77L, context));
        PrivateDocTable.updateState(77L, context, 2);
        assertEquals(2, PrivateDocTable.getState(77L, context));
    }

    @Test
    public void callIsLoggedAndListed() {
        assertTrue(new CallRecord(3003L, 2, "00:01:05", "2026-12-14 10:00:00", 0, userId).save(context));

        List<CallRecord> calls = CallLogDb.getCallLogsByAuthorityId(context, userId);
        assertEquals(1, calls.size());
        assertEquals(3003L, calls.get(0).friendId);
        assertEquals("00:01:05", calls.get(0).durationText);
    }
}
