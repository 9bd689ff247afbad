package ws.cysano.im.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.group.GroupAddDeleteMemberActivity;
import ws.cysano.im.ui.group.GroupAddMemberActivity;
import ws.cysano.im.ui.group.GroupAddMemberWhenCreateActivity;
import ws.cysano.im.ui.group.GroupAddRecommendActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.group.GroupRecommendInfoActivity;
import ws.cysano.im.ui.group.GroupRequestActivity;
import ws.cysano.im.ui.group.GroupSelectActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Circle members: friends chosen for a new circle join it on the server and in its member list;
 * the owner adds a friend, deletes a member and lets in a friend a member recommends; a member
 * recommends a friend to another owner's circle. The circles row of the friends tab lists the
 * circle, and choosing it opens the circle's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersJobTest {
    private AppDataManager data;
    private long me;
    private long carol;

    @Before
    public void online() throws Exception {
        data = SocialTestSupport.signedInSession();
        me = SocialTestSupport.online();
        carol = befriend("Carol");
    }

    /** Another account, a friend on the server and here, with the public key its presence brings. */
    private long befriend(String name) throws Exception {
        long userId = ShadowJucoreAdpApi.registerAccount(name);
        ShadowJucoreAdpApi.makeFriends(me, userId);
        String key = SocialTestSupport.registerPublicKey(userId);
        Friend friend = new Friend(ShadowJucoreAdpApi.publicIdOf(userId), userId, "1390000" + userId, 0);
        friend.nickName = name;
        friend.authorityId = data.getCurrentUserId();
        data.getFriends().saveFriend(friend, RuntimeEnvironment.getApplication());
        data.getFriends().addToCache(friend);
        new CryptoKeyManager().saveFriendPubKey(userId, key, RuntimeEnvironment.getApplication());
        return userId;
    }

    @SuppressWarnings("unchecked")
    private java.util.Map<Long, ?> serverMembers(long groupId) throws Exception {
        java.lang.reflect.Method group = ws.cysano.im.shadows.CysanoServer.class.getDeclaredMethod("group", long.class);
        group.setAccessible(true);
        Object g = group.invoke(null, groupId);
        java.lang.reflect.Field members = g.getClass().getDeclaredField("members");
        members.setAccessible(true);
        return (java.util.Map<Long, ?>) members.get(g);
    }

    /** Names a new circle and picks Carol on the member picker, as GroupNewActivity hands it on. */
    private GroupAddMemberWhenCreateActivity createCircleWithCarol() throws Exception {
        Intent start = new Intent().putExtra("NewGroupName", "Hikers");
        GroupAddMemberWhenCreateActivity picker = Robolectric.buildActivity(GroupAddMemberWhenCreateActivity.class, start)
                .setup().get();
        ListView list = (ListView) picker.findViewById(R.id.group_add_member_listView);
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        SocialTestSupport.pause();
        picker.findViewById(R.id.group_add_member_done_btn).performClick();
        SocialTestSupport.settle();
        return picker;
    }

    private int storedMembers(long circleId) {
        return CircleMemberDao.countByCId(circleId, RuntimeEnvironment.getApplication());
    }

    @Test
    public void chosenFriendJoinsNewCircle() throws Exception {
        GroupAddMemberWhenCreateActivity picker = createCircleWithCarol();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long circleId = shadowOf(picker).getResultIntent().getLongExtra("NewCircleID", 0);
        assertTrue(circleId > 0);
        Circle circle = data.getFriendIndex().findById(circleId);
        assertNotNull(circle);
        assertEquals("Hikers", circle.circleName);
        assertEquals(me, circle.memberCount);
        assertTrue(serverMembers(circleId).containsKey(me));
        assertTrue(serverMembers(circleId).containsKey(carol));
        assertEquals(1, storedMembers(circleId));
    }

    @Test
    public void ownerDeletesMember() throws Exception {
        long circleId = shadowOf(createCircleWithCarol()).getResultIntent().getLongExtra("NewCircleID", 0);
        data.getFriends().findByUserId(carol).reserveName = "Aunt Carol";

        // the circle's details, as the circle list opens them; the member row opens the member list
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        assertEquals("2", ((TextView) detail.findViewById(R.id.group_detail_member_number_textview)).getText().toString());
        SocialTestSupport.pause();
        detail.findViewById(R.id.group_detail_member_rl).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(GroupAddDeleteMemberActivity.class.getName(), open.getComponent().getClassName());

        GroupAddDeleteMemberActivity members = Robolectric.buildActivity(GroupAddDeleteMemberActivity.class, open).setup().get();
        // rows: the letter header, then Carol, under the name the owner gave her friend
        ListView list = (ListView) members.findViewById(R.id.group_delete_member_listView);
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("Aunt Carol", ((TextView) row.findViewById(R.id.group_delete_member_item_textview)).getText().toString());
        // her swipe menu's delete item
        members.onMenuItemClick(1, null, 0);
        SocialTestSupport.settle();

        assertFalse(serverMembers(circleId).containsKey(carol));
        assertTrue(serverMembers(circleId).containsKey(me));
        assertEquals(0, storedMembers(circleId));
        assertTrue(members.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
    }
    @Test
    public void ownerDeletesMemberFoundBySearch() throws Exception {
        final long erin = befriend("Erin");
        // a new circle with both friends chosen on the member picker
        GroupAddMemberWhenCreateActivity picker = Robolectric.buildActivity(GroupAddMemberWhenCreateActivity.class,
                new Intent().putExtra("NewGroupName", "Hikers")).setup().get();
        ListView pick = (ListView) picker.findViewById(R.id.group_add_member_listView);
        shadowOf(pick).populateItems();
        pick.getChildAt(pick.getHeaderViewsCount()).performClick();
        pick.getChildAt(pick.getHeaderViewsCount() + 1).performClick();
        SocialTestSupport.pause();
        picker.findViewById(R.id.group_add_member_done_btn).performClick();
        SocialTestSupport.settle();
        long circleId = shadowOf(picker).getResultIntent().getLongExtra("NewCircleID", 0);
        assertTrue(serverMembers(circleId).containsKey(erin));

        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        SocialTestSupport.pause();
        detail.findViewById(R.id.group_detail_member_rl).performClick();
        GroupAddDeleteMemberActivity members = Robolectric.buildActivity(GroupAddDeleteMemberActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        final ListView list = (ListView) members.findViewById(R.id.group_delete_member_listView);
        // the search finds Erin alone; her row's delete item
        ((android.widget.EditText) members.findViewById(R.id.contacts_search_edittext)).setText("E");
        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
            }
        });
        shadowOf(list).populateItems();
        android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(list.getHeaderViewsCount());
        ((android.view.ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        SocialTestSupport.settle();

        assertFalse(serverMembers(circleId).containsKey(erin));
        assertTrue(serverMembers(circleId).containsKey(carol));
    }

    @Test
    public void ownerAddsMember() throws Exception {
        long circleId = shadowOf(createCircleWithCarol()).getResultIntent().getLongExtra("NewCircleID", 0);
        long erin = befriend("Erin");

        // the owner's add row on the circle's details opens the member picker
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        SocialTestSupport.pause();
        detail.findViewById(R.id.group_detail_add_rl).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(GroupAddMemberActivity.class.getName(), open.getComponent().getClassName());

        GroupAddMemberActivity picker = Robolectric.buildActivity(GroupAddMemberActivity.class, open).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.group_add_member_listView);
        // Carol is a member already: Erin is the one friend offered
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        SocialTestSupport.pause();
        picker.findViewById(R.id.group_add_member_done_btn).performClick();
        SocialTestSupport.settle();

        assertTrue(serverMembers(circleId).containsKey(erin));
        assertEquals(2, storedMembers(circleId));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void ownerAcceptsRecommendedFriend() throws Exception {
        long circleId = shadowOf(createCircleWithCarol()).getResultIntent().getLongExtra("NewCircleID", 0);
        long dave = ShadowJucoreAdpApi.registerAccount("Dave");
        String daveKey = SocialTestSupport.registerPublicKey(dave);
        // Carol, a member, recommends her friend Dave: the message her device sends the owner
        // (GroupManager.sendSubType46)
        JSONArray meta = new JSONArray().put(circleId).put(dave).put(ShadowJucoreAdpApi.publicIdOf(dave))
                .put(ShadowJucoreAdpApi.publicIdOf(carol)).put(daveKey);
        ShadowJucoreAdpApi.sendMessage(carol, me, 17, 46, new byte[0], (meta + "\0").getBytes("UTF-8"));
        SocialTestSupport.settle();

        // the circle's details: the requests row opens the requests
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        SocialTestSupport.pause();
        detail.findViewById(R.id.group_detail_request_rl).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(GroupRequestActivity.class.getName(), open.getComponent().getClassName());

        GroupRequestActivity requests = Robolectric.buildActivity(GroupRequestActivity.class, open).setup().get();
        ListView list = (ListView) requests.findViewById(R.id.group_request_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        // the request's details name Carol, the friend who recommends Dave
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent info = shadowOf(requests).getNextStartedActivityForResult().intent;
        GroupRecommendInfoActivity infoScreen = Robolectric.buildActivity(GroupRecommendInfoActivity.class, info).setup().get();
        assertEquals("Carol", ((TextView) infoScreen.findViewById(R.id.group_recommend_recommendpeoplevalue_textview)).getText().toString());
        list.getChildAt(0).findViewById(R.id.add).performClick();
        SocialTestSupport.settle();

        assertTrue(serverMembers(circleId).containsKey(dave));
        assertEquals(2, storedMembers(circleId));
        assertTrue(GroupRecommendDao.listGroupRecommends(circleId, RuntimeEnvironment.getApplication()).isEmpty());
        assertTrue(requests.isFinishing());
    }
    @Test
    public void memberRecommendsFriendToOwner() throws Exception {
        long dave = befriend("Dave");
        // Carol's circle, with this account as a member, stored as the app stores a group it joins
        Vector<GroupContact> members = new Vector<GroupContact>();
        for (long id : new long[] {carol, me}) {
            GroupContact member = new GroupContact();
            member.userID = id;
            member.publicUserId = ShadowJucoreAdpApi.publicIdOf(id);
            member.displayName = id == carol ? "Carol" : "Me";
            members.add(member);
        }
        long circleId = 9100001L;
        data.getFriendIndex().updateOrAddFriend("Climbers", circleId, 0, carol, data.getCurrentUserId(), members);

        // a member's add row on the circle's details recommends
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        SocialTestSupport.pause();
        detail.findViewById(R.id.group_detail_add_rl).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(GroupAddRecommendActivity.class.getName(), open.getComponent().getClassName());

        GroupAddRecommendActivity recommend = Robolectric.buildActivity(GroupAddRecommendActivity.class, open).setup().get();
        ListView list = (ListView) recommend.findViewById(R.id.group_add_member_listView);
        // Carol is a member already: Dave is the one friend offered
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        ShadowJucoreAdpApi.takeMessages(carol);
        SocialTestSupport.pause();
        recommend.findViewById(R.id.group_add_member_done_btn).performClick();
        SocialTestSupport.settle();

        JSONArray sent = null;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            if (e.msgType == 17 && e.msgSubType == 46) {
                sent = new JSONArray(new String(e.meta, "UTF-8").trim());
            }
        }
        assertNotNull(sent);
        assertEquals(circleId, sent.getLong(0));
        assertEquals(dave, sent.getLong(1));
        assertEquals(ShadowJucoreAdpApi.publicIdOf(dave), sent.getLong(2));
        assertNotNull(GroupRecommendDao.getGroupRecommend(circleId, dave, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void circlesRowOpensCircleChat() throws Exception {
        GroupAddMemberWhenCreateActivity picker = createCircleWithCarol();
        long circleId = shadowOf(picker).getResultIntent().getLongExtra("NewCircleID", 0);

        ws.cysano.im.ui.MainActivity main = SocialTestSupport.openFriendsTab();
        ListView friends = SocialTestSupport.friendsList(main);
        int circlesRow = 0;
        while (((ws.cysano.im.model.friends.ValueHolder) friends.getAdapter().getItem(circlesRow)).kind != 101) {
            circlesRow++;
        }
        shadowOf(friends).performItemClick(circlesRow);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupSelectActivity.class.getName(), open.getComponent().getClassName());
        GroupSelectActivity circles = Robolectric.buildActivity(GroupSelectActivity.class, open).setup().get();
        ListView list = (ListView) circles.findViewById(R.id.group_select_listView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(circles).getNextStartedActivity();
        assertEquals(ws.cysano.im.ui.chat.nativechat.ChatListViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(circleId), chat.getStringExtra("groupId"));
        assertEquals("Hikers", chat.getStringExtra("groupName"));
    }
}
