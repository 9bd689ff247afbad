/*
 * Routes incoming circle messages to handlers by message type and subtype. Each handler parses a
 * JSON array from the message's UTF-8 metadata and updates local circle, member, friend and
 * recommendation records through the DAO classes. It then emits group system messages, push
 * notifications and local broadcasts. Fields are read by array position with opt getters, so a
 * missing or non-numeric slot yields 0, an empty string or null instead of an error. Some paths
 * start a Jucore client request and store context in AppDataManager's shared maps under the same
 * command cookie (and tag) sent with that request.
 */
package ws.cysano.im.model.notify;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.message.GroupSystemMessageSender;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Holds no state of its own; every method is static, and all shared state is reached through the
 * AppDataManager singleton and the DAO classes.
 */
public class CircleMessageHandler {

    /**
     * Only message type 17 is acted on, and all other types return without effect. The subtype is
     * routed in dispatchCircleMessage, not here. The callbacks argument is not forwarded to any
     * handler.
     */
    public static void dispatch(Context context, IncomingMessage message, IJucoreServiceCallback callbacks) {
        int msgType = message.msg.enumMsgType;
        int msgSubType = message.msg.msgSubType;
        switch (msgType) {
            case 17: {
                dispatchCircleMessage(context, message, callbacks);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each case parses its own metadata layout. An unknown subtype is dropped silently, so adding
     * a new subtype needs both a case here and a handler.
     */
    private static void dispatchCircleMessage(Context context, IncomingMessage message, IJucoreServiceCallback callbacks) {
        int subType = message.msg.msgSubType;
        switch (subType) {
            case 100://enumIMSubTypeAutoCircleInvite
                handleAutoCircleInvite(context, message);
                break;
            case 48:// enumIMSubTypeCircleMemberSync.
                handleCircleMemberSync(context, message);
                break;
            case 49: //enumIMSubTypeInviteAccepted
                handleInviteAccepted(context, message);
                break;
            case 46://enumIMSubTypeRecommend
                handleRecommend(context, message);
                break;
            case 47://enumIMSubTypeRecommendReply
                handleRecommendReply(context, message);
                break;
            case 41://enumIMSubTypeUpdateMember
                handleMemberUpdate(context, message);
                break;
            case 40:// enumIMSubTypeDeleteCircle
                handleCircleDeleted(context, message);
                break;
            case 44:// enumIMSubTypeExitCircle
                handleExitCircle(context, message);
                break;
            case 39: // enumIMSubTypeCircleHeadImgUpdate
                handleCircleHeadImgUpdate(context, message);
                break;
            case 45://UpdateCircleName
                handleCircleNameUpdate(context, message);
                break;
            default:
                break;
        }
    }

    /**
     * Expects metadata [circleID, inviteeUserID, inviteePublicID, ignored, publicKey]. The
     * invitee's key is always stored. Nothing else happens unless the circle is stored locally. If
     * circle.rowId equals the current user's id, the invitee is either re-keyed as an existing
     * member or requested as a new member. Otherwise a recommendation row is written with status
     * STATUS_AUTO_INVITE and posted.
     */
    private static void handleAutoCircleInvite(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);
            // optLong returns 0 for an absent slot. For example, "[12,34,56,0,\"k\"]" gives
            // circleID 12, inviteeUserID 34, inviteePublicID 56 and pubKey "k".
            long circleID = jsonArray.optLong(0); //1-circleID
            long inviteeUserID = jsonArray.optLong(1); //2-inviteeUserID
            long inviteePublicID = jsonArray.optLong(2);//3-invitee public ID

            jsonArray.optLong(3); //4-unused
            //5-public key
            String pubKey = jsonArray.optString(4);


            CryptoKeyManager ckManager = new CryptoKeyManager();
            // The key is saved before the circle lookup, so it is kept even when the circle is
            // unknown locally and the rest of the method does nothing.
            ckManager.saveFriendPubKey(inviteeUserID, pubKey, context);


            Circle circle = CircleDao.getCircle(circleID, context);
            long selfUserID = AppDataManager.peekInstance().getCurrentUser().userId;

            if (circle != null) {

                // Matching the current user id against circle.rowId picks the branch the comment
                // labels recommender; every other user takes the non-recommender branch below.
                if (selfUserID == circle.rowId) {// recommender

                    GroupProfile member = CircleMemberDao.findByCIdAndData1(circle.circleId, inviteeUserID, context);
                    if (member != null) { //entry exist in circle member, just update TK and sekVerID
                        // The same stored member id array is passed to notifyMembersAdded and also
                        // drives the per-member signal loop, so every stored member of the circle
                        // is signalled once.
                        long[] userIDArr = CircleMemberDao.getData1Array(circle.circleId, context);

                        GroupManager.notifyMembersAdded(circle.circleId, userIDArr, null, new long[]{inviteeUserID});

                        for (long id : userIDArr) {
                            ChatActionSender.sendSignalType29(id);
                        }
                        //add member as friend
                        ChatKeySender ckSender = new ChatKeySender();
                        int authorityID = AppDataManager.peekInstance().getCurrentUserId();
                        // The chat key goes only to the invitee, using the current user id as
                        // authority; the other members receive only the signal above.
                        ckSender.sendChatKeyToUsers(circle.circleId, selfUserID, 3, context, authorityID, new long[]{inviteeUserID});
                    } else { //entry not exist in circle member

                        // A single-contact vector is built with an empty display name, because
                        // only the user and public ids are known from the metadata.
                        Vector groupContacts = new Vector();
                        GroupContact groupContact = new GroupContact(); // 把一个联系人构造一个
                        groupContact.displayName = "";
                        groupContact.publicUserId = inviteePublicID;
                        groupContact.userID = inviteeUserID;
                        groupContacts.add(groupContact);

                        GroupProfile groupProfile = new GroupProfile();
                        groupProfile.kexinId = inviteePublicID;
                        groupProfile.userId = inviteeUserID;
                        groupProfile.circleId = circle.circleId;
                        // The pending entry is recorded before the request is issued. Unlike
                        // syncCircleMember, no cookie-keyed map entries are stored here, and the
                        // request uses the fixed tag 999 with a fresh cookie.
                        AppDataManager.peekInstance().getPendingList().add(groupProfile);

                        Jucore.getInstance().getClientInstance().UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(), 999, circleID, groupContacts, new long[]{}, 0);

                        Logger.info("autoCircleInviteUpdateGroupUsers", "circleID = " + circleID + "groupContact.userID=" + groupContact.userID);
                    }
                } else { // non-recommender

                    UserProfile userProfile = AppDataManager.peekInstance().getCurrentUser();

                    // Recommendations are keyed by (circleID, inviteeUserID), so repeated auto
                    // invites for the same pair overwrite one row instead of adding rows.
                    CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, inviteeUserID, context);

                    // Both branches set the same fields: the current user as recommender,
                    // circle.rowId as owner, the current time, and STATUS_AUTO_INVITE. They differ
                    // only in update versus insert.
                    if (circleMessage != null) {
                        circleMessage.groupId = circleID;
                        circleMessage.recommendedId = inviteeUserID;
                        circleMessage.recommendedPublicId = inviteePublicID;
                        circleMessage.groupOwnerId = circle.rowId;
                        circleMessage.recommenderId = userProfile.userId;
                        circleMessage.recommenderPublicId = userProfile.kexinId;
                        circleMessage.recommendTime = DateUtil.getCurrentDateTime();
                        circleMessage.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                        circleMessage.status = CircleMessage.STATUS_AUTO_INVITE;

                        GroupRecommendDao.updateGroupRecommend(circleMessage, context);
                    } else {
                        circleMessage = new CircleMessage();
                        circleMessage.groupId = circleID;
                        circleMessage.recommendedId = inviteeUserID;
                        circleMessage.recommendedPublicId = inviteePublicID;
                        circleMessage.groupOwnerId = circle.rowId;
                        circleMessage.recommenderId = userProfile.userId;
                        circleMessage.recommenderPublicId = userProfile.kexinId;
                        circleMessage.recommendTime = DateUtil.getCurrentDateTime();
                        circleMessage.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                        circleMessage.status = CircleMessage.STATUS_AUTO_INVITE;

                        GroupRecommendDao.insertGroupRecommend(circleMessage, context);
                    }

                    // circleMessage is non-null on both branches at this point, so the post to
                    // circle.rowId always happens.
                    if (circleMessage != null) {
                        //POST to self-> grouplist
                        GroupManager.postRecommend(circle.rowId, circleMessage);
                    }

                    // Signal 20 goes to circle.rowId after the local row has been written and
                    // posted.
                    ChatActionSender.sendSignalType20(circle.rowId);
                }
            }
        } catch (JSONException e) {
            // Only the JSONArray constructor can throw here, because the opt getters return
            // defaults. A malformed payload therefore stops the method before any key, record or
            // request is touched.
            e.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID, recommenderUserID, recommendeePublicID, recommendeeUserID,
     * recommenderPublicID]. It takes one of three paths: a stored recommendation for (circleID,
     * recommenderUserID) exists, the current user is the recommender, or neither. Each path sets
     * authorityID for the circle refresh at the end.
     */
    private static void handleInviteAccepted(
            Context context,
            IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0); //1-circleID
            // The slot order is not sequential: slot 3 holds the recommendee user id and slot 2
            // its public id.
            long recommendeeUserID = jsonArray.optLong(3);//4-recommendee userID
            long recommendeePublicID = jsonArray.optLong(2);//3-recommendee public ID

            long recommenderUserID = jsonArray.optLong(1);
            long recommenderPublicID = jsonArray.optLong(4); //5-recommender public ID

            long selfUserID = AppDataManager.peekInstance().getCurrentUser().userId;
            // The lookup uses the recommender user id as the second key, not the recommendee's.
            CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, recommenderUserID, context);
            // Every branch assigns authorityID, and the refreshCircle call after the branches
            // reads it.
            int authorityID;

    		/*raw A:recommender, self-> B: recommendee */
            if (circleMessage != null) {
                long formUserID = message.fromUser.userID;
                // The authority is copied from the row before the row is deleted on the next line,
                // so the value survives the deletion.
                authorityID = circleMessage.authorityId;

                // The recommendation is deleted before any message is sent. A later failure in
                // this branch therefore leaves no pending row behind.
                GroupRecommendDao.deleteRecommended(circleID, recommenderUserID, context);

                //get recommenderMsg to get pub ID
                Friend friend = FriendDao.getFriendByUserId(formUserID, context);

                String authorityName;
                String authorityName2;
                long authorityPublicID;
                long authorityPublicID2;
                if (friend != null) {
                    authorityName = friend.getName();
                    authorityPublicID = friend.kID;
                } else {
                    // Both name fallbacks use recommenderPublicID as text with public id 0, so an
                    // unknown sender and an unknown recommender show the same label.
                    authorityName = "" + recommenderPublicID;
                    authorityPublicID = 0;
                }

                //get recommendee name
                Friend friend2 = FriendDao.getFriendByUserId(recommenderUserID, context);
                if (friend2 != null) {
                    authorityName2 = friend2.getName();
                    authorityPublicID2 = friend2.kID;
                } else {
                    authorityName2 = "" + recommenderPublicID;
                    authorityPublicID2 = 0;
                }

                // circle_accept is formatted with the sender's name first and the recommender's
                // name second.
                String circleSystemMsg = context.getString(R.string.circle_accept, authorityName, authorityName2);
                Logger.info("GroupMsgManager updateMember", "circleSystemMsg =" + circleSystemMsg);

                // The system message carries the recommender's public id (or 0) and kind 1102,
                // with authority taken from the deleted recommendation row.
                GroupSystemMessageSender.sendGroupSystemMessage(formUserID,
                        circleID,
                        authorityID,
                        circleSystemMsg,
                        message,
                        context,
                        authorityPublicID2,
                        0,
                        1102);
                // The notification names the sender; its public id is 0 when the sender is not a
                // friend.
                PushNotifier.getInstance(context).showNotification(
                        "recommendDone",
                        authorityID,
                        formUserID + "",
                        authorityPublicID + "",
                        authorityName,
                        3,
                        0 + "",
                        circleID + "",
                        message
                );
                // Every path that writes a system message ends with the same three broadcasts: a
                // circle-specific one carrying the id, then the general message update and the
                // bottom-count update.
                broadcastCircleChange(circleID, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
            }
            /*raw A: recommender-> B: recommendee */
            else if (selfUserID == recommenderUserID) {
                //get recommendee msg based on userId
                Friend friend = FriendDao.getFriendByUserId(recommendeeUserID, context);
                // The authority comes from the recommendee's friend entry when there is one, and
                // otherwise falls back to the current user id.
                if (friend != null) {
                    authorityID = friend.authorityId;

                } else {
                    authorityID = AppDataManager.peekInstance().getCurrentUserId();
                }

                //send new Un-register AESkey to invitee(A)
                CryptoKeyManager ckManager = new CryptoKeyManager();
                // The circle's AES key is replaced before the system message is written, with
                // circleID passed for both of the first two arguments.
                ckManager.replaceAesKey(circleID, circleID, 3, authorityID, context);

                long formUserID = message.fromUser.userID;
                //insert circle system message
                Friend recommendeeFriend = FriendDao.getFriendByUserId(recommendeeUserID, context);

                String inviteMsg;
                if (recommendeeFriend == null) {
                    // A non-friend recommendee is shown by public id; a friend is shown by name.
                    inviteMsg = context.getString(R.string.circle_invitate, recommendeePublicID);
                } else {
                    inviteMsg = context.getString(R.string.circle_invitate, recommendeeFriend.getName());
                }

                Logger.info("GroupMsgManager recommendDone", "circleSystemMsg =" + inviteMsg);

                // For a non-friend recommendee the notification carries an empty name and id 0,
                // unlike the system message, which falls back to the public id.
                String name = "";
                long id = 0;
                if (recommendeeFriend != null) {
                    id = recommendeeFriend.kID;
                    name = recommendeeFriend.getName();
                }

                GroupSystemMessageSender.sendGroupSystemMessage(formUserID,
                        circleID,
                        authorityID,
                        inviteMsg,
                        message,
                        context,
                        recommendeeFriend != null ? recommendeeFriend.kID : recommendeePublicID, // kID
                        0,
                        1101);

                PushNotifier.getInstance(context).showNotification(
                        "recommendDone",
                        authorityID,
                        formUserID + "",
                        id + "",
                        name,
                        3,
                        0 + "",
                        circleID + "",
                        message
                );

                broadcastCircleChange(circleID, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
            }/*raw B: non(A or B) -> B: recommendee */
            else {
                long formUserID = message.fromUser.userID;
                // Authority is chosen in this order: circle.sortType for a stored circle, then the
                // sender's friend authorityId, then the current user id.
                Circle circle = CircleDao.getCircle(circleID, context);

                if (circle != null) {
                    authorityID = circle.sortType;
                } else {
                    Friend friend = FriendDao.getFriendByUserId(formUserID, context);
                    if (friend != null) {
                        authorityID = friend.authorityId;
                    } else {
                        authorityID = AppDataManager.peekInstance().getCurrentUserId();
                    }
                }

                long authorityPublicID2;
                String authorityName2;

                //get recommeder name
                Friend friend = FriendDao.getFriendByUserId(formUserID, context);

                if (friend != null) {
                    authorityPublicID2 = friend.kID;
                    authorityName2 = friend.getName();
                } else {
                    // When the sender is not a friend, the name and public id come from the
                    // sender's member record in this circle.
                    GroupProfile groupProfile = CircleMemberDao.findByCIdAndData1(circleID, formUserID, context);
                    authorityPublicID2 = groupProfile.kexinId;
                    authorityName2 = groupProfile.name;
                }

                // This system message has empty text; only the recommender public id and kind 1102
                // describe it.
                GroupSystemMessageSender.sendGroupSystemMessage(formUserID,
                        circleID,
                        authorityID,
                        "",
                        message,
                        context,
                        recommenderPublicID,
                        0,
                        1102);

                // The notification uses the "updateMember" key and passes the sender id in the
                // seventh argument, unlike the other two paths, which pass 0 there.
                PushNotifier.getInstance(context).showNotification(
                        "updateMember",
                        authorityID,
                        formUserID + "",
                        authorityPublicID2 + "",
                        authorityName2,
                        3,
                        formUserID + "",
                        circleID + "",
                        message
                );
                broadcastCircleChange(circleID, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
            }

            // This runs after whichever branch was taken, with that branch's authority.
            GroupManager.refreshCircle(circleID, authorityID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the recommendation for (circleID, publicID) and does nothing if none exists. It
     * resends the existing chat key to the recommended user, then asks the client to add that user
     * to the group. Before the request, it stores cookie→tag in the map from getUnreadMap and
     * "cookie"+"tag"→"circleID,publicID" in the string table. For example, cookie 1500, tag 7,
     * circle 12 and public id 34 store 1500→7 and "15007"→"12,34".
     */
    public static void syncCircleMember(long circleID, long publicID, Context context) {
        CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, publicID, context);
        if (circleMessage != null) {
	    	long[] inviteeUserIDArr = {circleMessage.recommendedId};
            //send old PK to new added group member
            ChatKeySender ckSender = new ChatKeySender();
            // The key is resent with the row's owner and authority, so the new member receives the
            // key already in use rather than a new one.
            ckSender.resendChatKey(circleID, circleMessage.groupOwnerId, 3, context, circleMessage.authorityId, inviteeUserIDArr);

            Vector groupContacts = new Vector();
            GroupContact groupContact = new GroupContact(); // 把一个联系人构造一个
            groupContact.displayName = circleMessage.name;
            groupContact.publicUserId = circleMessage.recommendedPublicId;
            groupContact.userID = circleMessage.recommendedId;
            groupContacts.add(groupContact);

            // A fresh cookie and tag are taken for each request, and both go into the maps before
            // UpdateGroupUsers is called.
            long cookie = CmdCookieAndTag.getIncCmdCookie();
            int tag = CmdCookieAndTag.getIncCmdTag();

            AppDataManager manager = AppDataManager.peekInstance();
            Map<Long, Integer> countMap = manager.getUnreadMap();
            countMap.put(cookie, tag);
            // The maps are written back through their setters after mutation, so the manager holds
            // the updated instance even if it returned a copy.
            manager.setCountMap(countMap);

            Map<String, String> stringMap = manager.getStringTable();
            stringMap.put(cookie + "" + tag, circleID + "," + publicID);

            manager.setStringTable(stringMap);

            Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie, tag, circleID, groupContacts, new long[]{}, 0);
        }
    }

    /**
     * Expects metadata [circleID, publicID]. It repeats the group-update half of syncCircleMember
     * for the stored recommendation, without resending a chat key. It does nothing if no
     * recommendation row matches.
     */
    private static void handleCircleMemberSync(Context context, IncomingMessage message) {

        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0);
            long publicID = jsonArray.optLong(1);
            CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, publicID, context);
            if (circleMessage != null) {
                Vector groupContacts = new Vector();
                GroupContact groupContact = new GroupContact(); // 把一个联系人构造一个
                groupContact.displayName = circleMessage.name;
                groupContact.publicUserId = circleMessage.recommendedPublicId;
                groupContact.userID = circleMessage.recommendedId;
                groupContacts.add(groupContact);

                long cookie = CmdCookieAndTag.getIncCmdCookie();
                int tag = CmdCookieAndTag.getIncCmdTag();

                AppDataManager manager = AppDataManager.peekInstance();
                Map<Long, Integer> countMap = manager.getUnreadMap();
                countMap.put(cookie, tag);
                manager.setCountMap(countMap);

                Map<String, String> stringMap = manager.getStringTable();
                stringMap.put(cookie + "" + tag, circleID + "," + publicID);

                manager.setStringTable(stringMap);

                Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie, tag, circleID, groupContacts, new long[]{}, 0);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID, publicID, status]. It acts only when a recommendation for
     * (circleID, publicID) is stored. On STATUS_ACCEPTED the key is resent, the row is marked
     * STATUS_JOINED and posted to the owner. On STATUS_REJECTED the row is deleted. Any other
     * status, including the default 0 for an absent slot, changes nothing.
     */
    private static void handleRecommendReply(Context context,
                                             IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);

            long circleID = jsonArray.optLong(0); //1-circleID
            long publicID = jsonArray.optLong(1); //recommend message pub ID
            int status = jsonArray.optInt(2); //recommend status

            CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, publicID, context);

            if (circleMessage != null) {
                if (status == CircleMessage.STATUS_ACCEPTED) {
                    //send old PK to new added group member
                    ChatKeySender ckSender = new ChatKeySender();
                    // The existing chat key is resent to the recommended user before the row
                    // becomes STATUS_JOINED.
                    ckSender.resendChatKey(circleID, circleMessage.groupOwnerId, 3, context, circleMessage.authorityId, new long[]{circleMessage.recommendedId});

                    circleMessage.status = CircleMessage.STATUS_JOINED;
                    GroupRecommendDao.updateGroupRecommend(circleMessage, context);

                    //Send invitation of Demo by Invite the recommendee into circle self.
                    GroupManager.postRecommendAccepted(circleMessage.groupOwnerId, circleMessage);

                    long formUserID = message.fromUser.userID;
                    //insert circle system message

                    //get recommender name
                    Friend friend = FriendDao.getFriendByUserId(formUserID, context);
                    //get recommendee name
                    Friend friend2 = FriendDao.getFriendByUserId(publicID, context);

                    // The system message, notification and broadcasts need both the sender and the
                    // recommended user to be friends. Otherwise the status change is saved
                    // silently.
                    if (friend != null && friend2 != null) {
                        String circleSystemMsg = context.getString(R.string.circle_accept, friend.getName(), friend2.getName());
                        Logger.info("GroupMsgManager recommendreply", "circleSystemMsg =" + circleSystemMsg);

                        GroupSystemMessageSender.sendGroupSystemMessage(formUserID,
                                circleID,
                                friend.authorityId,
                                circleSystemMsg,
                                message,
                                context,
                                friend.kID,
                                friend2.kID,
                                1102);
                        PushNotifier.getInstance(context).showNotification(
                                "recommendreply",
                                friend.authorityId,
                                formUserID + "",
                                friend.kID + "",
                                friend.getName(),
                                3,
                                formUserID + "",
                                circleID + "",
                                message
                        );
                        broadcastCircleChange(circleID, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
                    }
                } else if (status == CircleMessage.STATUS_REJECTED) {
                    GroupRecommendDao.deleteRecommended(circleID, publicID, context);
                    // A rejection only clears the row and signals that recommending is done; no
                    // system message is written.
                    BroadcastActions.sendBroadcast(BroadcastActions.actionCircleRecommendDone, context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*broadcast by recommender */
    private static void handleRecommend(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0); //circle ID
            long inviteePublicID = jsonArray.optLong(1); // recommended user's public userID
            long inovokeePublicID = jsonArray.optLong(2); // recommended user's public userID

            long inviteeuserID = jsonArray.optLong(3); // recommended user's userID
            String publicKey = jsonArray.optString(4, "");
            //save public key
            if (publicKey != null) {
                CryptoKeyManager ckManager = new CryptoKeyManager();
                ckManager.updateFriendPubKey(inviteePublicID, publicKey, context);
            }

            // The existence check prevents a repeat from creating a second row, requesting the
            // profile again or producing another notification.
            CircleMessage circleMessage = GroupRecommendDao.getGroupRecommend(circleID, inviteePublicID, context);
            if (circleMessage == null) {
                long formUserID = message.fromUser.userID;
                Circle circle = CircleDao.getCircle(circleID, context);

                if (circle != null) {
                    int authorityId = circle.sortType;

                    if (authorityId >= 0) {

                        circleMessage = new CircleMessage();
                        circleMessage.groupId = circleID;
                        // The mapping is slot1→recommendedId, slot2→recommendedPublicId,
                        // sender→recommenderId and slot3→recommenderPublicId; the owner is the
                        // current user.
                        circleMessage.recommendedId = inviteePublicID;
                        circleMessage.recommendedPublicId = inovokeePublicID;
                        circleMessage.groupOwnerId = AppDataManager.peekInstance().getCurrentUser().userId;
                        circleMessage.recommenderId = formUserID;
                        circleMessage.recommenderPublicId = inviteeuserID;
                        circleMessage.recommendTime = DateUtil.getCurrentDateTime();
                        circleMessage.authorityId = authorityId;
                        circleMessage.status = CircleMessage.STATUS_RECOMMENDED;
                        // readFlag 0 stores the new recommendation as unread.
                        circleMessage.readFlag = 0;

                        GroupRecommendDao.insertGroupRecommend(circleMessage, context);

                        long cookie = CmdCookieAndTag.getIncCmdCookie();

                        AppDataManager manager = AppDataManager.peekInstance();

                        // A profile download (tag 995, new cookie) and a head image download (tag
                        // 994, the circle's authority id as first argument) are requested for the
                        // slot1 user. No context is stored for either.
                        Jucore.getInstance().getClientInstance().DownloadProfile(cookie, 995, inviteePublicID);

                        Jucore.getInstance().getClientInstance().DownloadHeadImg(authorityId, 994, inviteePublicID);

                        //get recommender name
                        Friend friend = FriendDao.getFriendByUserId(formUserID, context);
                        String authorityName;
                        long authorityPublicID;

                        Friend friend2 = FriendDao.getFriendByUserId(inviteePublicID, context);
                        if (friend != null) {
                            authorityName = friend.getName();
                            authorityPublicID = friend.kID;
                        } else {

                            // The recommender label falls back in order: friend name, then the
                            // sender's member record in this circle, then slot 3 as text with
                            // public id 0.
                            GroupProfile profile = CircleMemberDao.findByCIdAndData1(circleID, formUserID, context);
                            if (profile != null) {
                                authorityName = profile.name;
                                authorityPublicID = profile.kexinId;
                            } else {
                                authorityName = inviteeuserID + "";
                                authorityPublicID = 0;
                            }
                        }
                        // The recommended user is named from the slot1 friend entry if present, or
                        // else shown as the slot2 value.
                        String circleSystemMsg = context.getString(R.string.circle_recommend, authorityName, friend2 != null ? friend2.getName() : inovokeePublicID + "");
                        long selfMsgID = manager.getCurrentUser().userId;

                        Logger.info("GroupMsgManager recommend", "circleSystemMsg =" + circleSystemMsg);

                        // Unlike the other handlers, this system message is filed under the
                        // current user's id, with kind 1103.
                        GroupSystemMessageSender.sendGroupSystemMessage(selfMsgID,
                                circleID,
                                authorityId,
                                circleSystemMsg,
                                message,
                                context,
                                inviteeuserID,
                                inovokeePublicID,
                                1103);

                        PushNotifier.getInstance(context).showNotification(
                                "recommend",
                                authorityId,
                                formUserID + "",
                                authorityPublicID + "",
                                authorityName,
                                3,
                                selfMsgID + "",
                                circleID + "",
                                message
                        );
                        broadcastCircleChange(circleID, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID]. The circle is looked up in the friend index before it is
     * removed, because removal would hide whether it was there. GroupManager.deleteCircle always
     * runs. The circle-id broadcast is sent only if the index held the circle.
     */
    private static void handleCircleDeleted(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0);
            Circle circle = AppDataManager.peekInstance().getFriendIndex().findById(circleID);

            AppDataManager.peekInstance().getFriendIndex().removeById(circleID);

            GroupManager.deleteCircle(circleID);
            if (circle != null) {
                IncomingMessageHandler.sendCircleIdBroadcast(circleID, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID, publicID]. The leaving member is found by the sender's user id.
     * A system message, notification and broadcasts are produced only when both the circle and
     * that member record are stored. Member-exit handling and the exit broadcast run in every
     * case.
     */
    private static void handleExitCircle(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            Logger.debug("GroupMsgInManager", "exitCircle, getBeanFromJson:" + string);
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0);
            long publicID = jsonArray.optLong(1);
            long selfMsgID = message.fromUser.userID;

            Circle circle = CircleDao.getCircle(circleID, context);

            GroupProfile groupProfile = CircleMemberDao.findByCIdAndData1(circleID, selfMsgID, context);

            if (groupProfile != null && circle != null) {
                String exitName = groupProfile.name == "" ? ("" + groupProfile) : groupProfile.name;

                String circleSystemMsg = context.getString(R.string.circle_exit, exitName);
                Logger.info("GroupMsgManager exitCircle", "circleSystemMsg =" + circleSystemMsg);

                // The message is filed under circle.rowId, with circle.sortType as authority and
                // the leaver's public id, as kind 1104.
                GroupSystemMessageSender.sendGroupSystemMessage(circle.rowId,
                        circleID,
                        circle.sortType,
                        circleSystemMsg,
                        message,
                        context,
                        groupProfile.kexinId,
                        0,
                        1104);
                PushNotifier.getInstance(context).showNotification(
                        "exitCircle",
                        circle.sortType,
                        selfMsgID + "",
                        groupProfile.kexinId + "",
                        groupProfile.name,
                        3,
                        circle.rowId + "",
                        circleID + "",
                        message
                );

                broadcastCircleChange(circleID, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
            }

            // Uses publicID from slot 1, not the sender id used for the lookup above, and runs
            // even when no local record matched.
            GroupManager.handleMemberExit(context, circleID, publicID);

            BroadcastActions.sendBroadcast(BroadcastActions.actionExitCircle, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID]. The new name is not read from the metadata; the circle is
     * refreshed with the sender's friend authority, or with the current user id for a non-friend
     * sender.
     */
    private static void handleCircleNameUpdate(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            Logger.debug("GroupMsgInManager", "updateCircleName, getBeanFromJson:" + string);
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0);

            Friend friend = FriendDao.getFriendByUserId(message.fromUser.userID, context);
            int authority;

            if (friend != null) {
                authority = friend.authorityId;
            } else {
                authority = AppDataManager.peekInstance().getCurrentUserId();
            }
            GroupManager.refreshCircle(circleID, authority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects metadata [circleID, deletedIds[], inviteeIds[]]. A non-empty delete array takes
     * precedence, and the invitee array is then ignored even if present. For deletions, each
     * removed member gets a system message, notification, broadcasts and row deletion. For
     * invites, members are announced or profiles requested, then the circle is updated and
     * refreshed once.
     */
    private static void handleMemberUpdate(Context context, IncomingMessage message) {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        String metadata = new String(message.msg.pUTF8_Meta);
        try {
            Logger.debug("GroupMsgInManager", "updateMember, getBeanFromJson:" + metadata);
            JSONArray jsonArray = new JSONArray(metadata);
            long circleID = jsonArray.optLong(0); //1-circleID
            JSONArray deleteUserIDArr = jsonArray.optJSONArray(1); //2- delete member userID[]
            JSONArray inviteeUserIDArr = jsonArray.optJSONArray(2); //3-invitee userID[]

            long deliverMsgUserID = message.fromUser.userID;
            boolean deleteSelf = false;
            Circle oldCircle = null;

            // optJSONArray returns null for an absent or non-array slot, which the null checks
            // treat the same as an empty list.
            if (deleteUserIDArr != null && deleteUserIDArr.length() > 0) {
                long selfUserID = AppDataManager.peekInstance().userSettings.userId;
                Circle circle = CircleDao.getCircle(circleID, context);
                if (circle != null) {
                    int authorityId = circle.sortType;

                    FriendListCache indexer = appDataManager.getFriendIndex();
                    // oldCircle is captured only when the circle's authority equals the current
                    // user id; the exit broadcast after the loop depends on it.
                    if (authorityId == appDataManager.getCurrentUserId()) {
                        oldCircle = indexer.findById(circleID);
                    }

                    for (int i = 0; i < deleteUserIDArr.length(); i++) {
                        long toDeleteUserID = deleteUserIDArr.optLong(i);

                        //self removed from the circle
                        if (selfUserID == toDeleteUserID) {
                            indexer.removeById(circleID);

                            deleteSelf = true;
                            IncomingMessageHandler.sendCircleIdBroadcast(circleID, context);

                            break;
                        }

                        //System message: delete member name content!
                        Friend oFriend = FriendDao.getFriendByUserId(toDeleteUserID, context);
                        // The displayed name is the friend name, else the member's kexinId as
                        // text, else empty; kID follows the same order with 0 as the last
                        // fallback.
                        String name = "";
                        long kID = 0;
                        if (oFriend != null) {
                            name = oFriend.getName();
                            kID = oFriend.kID;
                        } else {
                            GroupProfile memProfile = CircleMemberDao.findByCIdAndData1(circleID, toDeleteUserID, context);
                            if (memProfile != null) {
                                name = memProfile.kexinId + "";
                                kID = memProfile.kexinId;
                            }
                        }


                        String circleSystemMsg = context.getString(R.string.circle_remove, name);
                        Logger.info("GroupMsgManager DeleteMember", "circleSystemMsg =" + circleSystemMsg);

                        GroupSystemMessageSender.sendGroupSystemMessage(deliverMsgUserID,
                                circleID,
                                authorityId,
                                circleSystemMsg,
                                message,
                                context,
                                kID,
                                0,
                                1104);

                        // The notification identifies the sender through the sender's member
                        // record in this circle, with empty strings when none is stored.
                        GroupProfile msgProfile = CircleMemberDao.findByCIdAndData1(circleID, deliverMsgUserID, context);
                        String msgName = "";
                        String pid = "";
                        if (msgProfile != null) {
                            msgName = msgProfile.name;
                            pid = "" + msgProfile.kexinId;
                        }

                        PushNotifier.getInstance(context).showNotification(
                                "updateMember",
                                authorityId,
                                deliverMsgUserID + "",
                                pid + "",
                                msgName,
                                3,
                                deliverMsgUserID + "",
                                circleID + "",
                                message
                        );
                        // These broadcasts fire once per deleted member, so removing three members
                        // sends each broadcast three times.
                        broadcastCircleChange(circleID, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);

                        // The member row is deleted last, because the name fallback above reads
                        // that row.
                        CircleMemberDao.deleteMember(circleID, toDeleteUserID, context);
                    }
                }

                // The exit broadcast is skipped when the current user was removed, since the
                // circle-id broadcast already covered that case.
                if (!deleteSelf && oldCircle != null) {
                    BroadcastActions.sendBroadcast(BroadcastActions.actionExitCircle, context);
                }
            } else if (inviteeUserIDArr != null && inviteeUserIDArr.length() > 0) {
                Circle circle = CircleDao.getCircle(circleID, context);

                // Authority is chosen in this order: circle.sortType, then the sender's stored
                // authority id, then the current user id if that value is zero or negative.
                int authority;
                if (circle != null) {
                    authority = circle.sortType;
                } else {
                    authority = FriendDao.getAuthorityId(deliverMsgUserID, context);
                    if (authority <= 0) {
                        authority = appDataManager.getCurrentUserId();
                    }
                }

                long selfUserID = AppDataManager.peekInstance().userSettings.userId;
                for (int j = 0; j < inviteeUserIDArr.length(); j++) {
                    long inviteeUserID = inviteeUserIDArr.optLong(j);

                    // When the current user joins a circle not yet stored, a message is produced
                    // only if the sender is a friend. Any other invitee of an unknown circle is
                    // skipped.
                    if (circle == null && selfUserID == inviteeUserID) { // self added to a circle not stored locally yet
                        //get the sender based on userId
                        Friend friend = FriendDao.getFriendByUserId(deliverMsgUserID, context);

                        if (friend != null) {
                            String circleSystemMsg = context.getString(R.string.circle_join, friend.getName());
                            Logger.info("GroupMsgManager updateMember", "circleSystemMsg =" + circleSystemMsg);

                            GroupSystemMessageSender.sendGroupSystemMessage(deliverMsgUserID,
                                    circleID,
                                    authority,
                                    circleSystemMsg,
                                    message,
                                    context,
                                    friend.kID,
                                    0,
                                    1101);
                            PushNotifier.getInstance(context).showNotification(
                                    "updateMember",
                                    authority,
                                    deliverMsgUserID + "",
                                    friend.kID + "",
                                    friend.getName(),
                                    3,
                                    deliverMsgUserID + "",
                                    circleID + "",
                                    message
                            );
                            broadcastCircleChange(circleID, context);
                            BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
                            BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
                        }
                    } else if (circle != null) {
                        Friend oFriend = FriendDao.getFriendByUserId(inviteeUserID, context);

                        if (oFriend != null) {

                            // The member record is found by circle.rowId alone, and that record
                            // supplies the notification's user id, public id and name.
                            GroupProfile groupProfile = CircleMemberDao.findByData1(circle.rowId, context);
                            if (groupProfile != null) {
                                GroupSystemMessageSender.sendGroupSystemMessage(circle.rowId,
                                        circleID,
                                        authority,
                                        "",
                                        message,
                                        context,
                                        oFriend.kID,
                                        0,
                                        1102);
                                PushNotifier.getInstance(context).showNotification(
                                        "updateMember",
                                        authority,
                                        groupProfile.userId + "",
                                        groupProfile.kexinId + "",
                                        groupProfile.name,
                                        3,
                                        groupProfile.userId + "",
                                        circleID + "",
                                        message
                                );
                                // Only the circle-specific broadcast is sent here, without the
                                // message and bottom-count updates used elsewhere.
                                broadcastCircleChange(circleID, context);
                            }
                        } else {
                            //getName and Profile Json from JUCom Server
                            requestUserProfile(inviteeUserID, circle, message);
                        }
                    }
                }
                // These run once after the invitee loop and only on the invite path, never after
                // deletions.
                GroupManager.updateCircle(circleID, 0, "");
                GroupManager.refreshCircle(circleID, authority);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the invitee id, circle and original message as a PendingMessage under a fresh cookie,
     * then requests that user's profile with the same cookie and tag 990. The entry is stored
     * first, and each invitee gets its own cookie and entry.
     */
    private static void requestUserProfile(long inviteeUserID, Circle circle, IncomingMessage message) {
        PendingMessage pMsg = new PendingMessage();
        pMsg.userId = inviteeUserID;
        pMsg.circle = circle;
        pMsg.message = message;

        long cookie = CmdCookieAndTag.getIncCmdCookie();

        AppDataManager manager = AppDataManager.peekInstance();

        manager.pendingProfileMessages.put(cookie, pMsg);

        Jucore.getInstance().getClientInstance().DownloadProfile(cookie, 990, inviteeUserID);
    }

    /**
     * Expects metadata [circleID]. The image data is not read from the metadata; the head image is
     * refreshed with the sender's friend authority, or with the current user id.
     */
    private static void handleCircleHeadImgUpdate(Context context, IncomingMessage message) {
        String string = new String(message.msg.pUTF8_Meta);
        try {
            Logger.debug("GroupMsgInManager", "updateCircleHeadImg, getBeanFromJson:" + string);
            JSONArray jsonArray = new JSONArray(string);
            long circleID = jsonArray.optLong(0);
            int authority;
            Friend friend = FriendDao.getFriendByUserId(message.fromUser.userID, context);

            if (friend != null) {
                authority = friend.authorityId;
            } else {
                authority = AppDataManager.peekInstance().getCurrentUserId();
            }
            GroupManager.refreshCircleHeadImg(circleID, authority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "action_circle_system_msg" with the circle id under "circleId". The handlers call it
     * after writing a circle system message.
     */
    private static void broadcastCircleChange(long circleID, Context context) {
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", circleID);
        BroadcastActions.sendBroadcast("action_circle_system_msg", context, bundle);
    }
}
