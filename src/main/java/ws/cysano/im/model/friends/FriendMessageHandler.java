/*
 * Dispatches incoming friend-related messages for the current user. Type 10 carries an
 * InviteFriendResult JSON in its meta bytes. Its subtype 65 invites either add the sender
 * directly, raise a new-invite callback, or refresh the sender's keys, depending on the remark and
 * message markers. Subtypes 66 and 67 are responses that consume the stored outgoing-invite
 * records. Types 13 and 15 delete the sender's pending control message, remember the removed
 * friend in deletedFriends and report the deletion. A later invite from that user is then parked
 * in pendingFriendsCache. Type 14 reports deactivation through the callback.
 */
package ws.cysano.im.model.friends;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.IntentDispatcher;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.invite.InviteFriendResult;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.adapter.FriendHandler;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringConvertUtil;

public class FriendMessageHandler {

    public static void handleIncomingMessage(Context context, IncomingMessage message, IJucoreServiceCallback callback) {
        int messageType = message.msg.enumMsgType;
        int messageSubType = message.msg.msgSubType;

        // Messages addressed to anyone other than the current settings' userId are ignored before
        // any parsing.
        if (AppDataManager.peekInstance().getOrCreateUserSettings().userId != message.touId) {
            return;
        }
        switch (messageType) {
            case 10:
                InviteFriendResult inviteFriend;
                // The meta is decoded with the platform default charset. Senders in
                // FriendInviteSender append a NUL byte, which stays in this string.
                inviteFriend = InviteFriendResult.fromJson(new String(message.msg.pUTF8_Meta));
                String additionalMsg = new String(message.msg.pUTF8_Content);
                int status = inviteFriend.getStatus();
                int authorityId = AppDataManager.peekInstance().getCurrentUserId();
                switch (messageSubType) {
                    case 65:
                        // receive a friend invite request
                        if ("1_3_0".equals(inviteFriend.getPhoto())) {

                            AnalyticsReporter.sendEvent(context, "Friends", "收到添加好友请求", null, 0L);

                            FriendList friends = AppDataManager.peekInstance().getFriends();
                            FriendList strangers = AppDataManager.peekInstance().getStrangers();
                            long friendId = inviteFriend.getFriendId();
                            // The payload's friendId must equal the transport sender's userID, so
                            // an invite cannot claim a different identity. A missing fromUser
                            // drops the message too.
                            if (message.fromUser == null || friendId != message.fromUser.userID) {
                                Logger.debug("processIncomingMsg", "invite sender mismatch : userId = " + friendId);
                                break;
                            }
                            long userId = inviteFriend.getUserId();
                            String kexinId = inviteFriend.getKexinId();
                            Friend f = new Friend(userId, friendId, kexinId, status);
                            f.isInviteFriend = true;
                            f.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                            f.nickName = inviteFriend.getName();
                            f.additionalMsg = additionalMsg;
                            if ("1_4_2".equals(inviteFriend.getRemark())) {
                                long timeStamp = inviteFriend.getTimestamp();
                                // A nonzero timestamp always re-adds the sender. Without one, the
                                // sender is added only when it is in neither list. Either way, a
                                // friend notice is sent afterwards.
                                if (timeStamp != 0 || (strangers.getFriendById(userId) == null && friends.getFriendById(userId) == null)) {
                                    Vector<UserItem> contacts = new Vector<UserItem>();
                                    UserItem user = new UserItem();
                                    user.displayName = f.getName();
                                    user.userId = f.userId;
                                    user.publicUserID = f.kID;
                                    contacts.add(user);
                                    // The sender is unblocked and saved locally before the
                                    // add-to-friend-list request is issued.
                                    AppDataManager.peekInstance().getBlockedFriends().removeById(f.kID);
                                    friends.saveFriend(f, context);
                                    // add friend to server
                                    long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                                    int cmdTag = CmdCookieAndTag.getIncCmdTag();
                                    if (timeStamp != 0) {
                                        AppDataManager appDataManager = AppDataManager.peekInstance();
                                        Map<Long, Long> map = appDataManager.getFriendIdMap();
                                        // The timestamp is stored under this request's command
                                        // cookie, and the map is written back through
                                        // setFriendIdMap.
                                        map.put(cmdCookie, timeStamp);
                                        appDataManager.setFriendIdMap(map);
                                    }
                                    Jucore.getInstance().getClientInstance().AddToFriendList(cmdCookie, cmdTag, contacts);
                                }
                                FriendHandler.sendFriendNoticeById(true, f.userId);
                            } else if (!inviteFriend.getMessage().equals("1_6_1")) {
                                // A user recently removed through type 13 or 15 is parked in the
                                // pending cache instead of being shown. Any other invite empties
                                // that whole cache first.
                                if (AppDataManager.peekInstance().deletedFriends.containsKey(f.userId)) {
                                    AppDataManager.peekInstance().pendingFriendsCache.put(f.userId, f);
                                } else {
                                    AppDataManager.peekInstance().pendingFriendsCache.clear();
                                    if (strangers.getFriendById(userId) == null && friends.getFriendById(userId) == null) {
                                        callback.newFriendInviteIn(null, f);
                                    } else {
                                        // For a sender who is already known, the old AES key pair
                                        // is dropped and presence is queried again, instead of
                                        // raising a new-invite callback.
                                        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
                                        cryptoKeyManager.removeAesKeyPair(friendId, 0L, 0, context);
                                        long[] kexinIds = {friendId};
                                        Jucore.getInstance().getClientInstance().QueryFriendsPresence(0, 0, kexinIds, kexinIds.length);
                                        FriendHandler.sendFriendNoticeByFriend(true, f);
                                    }
                                    if ("1_4_1".equals(inviteFriend.getRemark())) {
                                        Logger.debug("FriendMsgInManager", "update new rsa : userId = " + friendId + " rsa = " + inviteFriend.getPhone());
                                        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
                                        // The old public key and its derived keys are deleted only
                                        // if a key was present, and the key from the phone field
                                        // is then saved as the sender's new key.
                                        boolean isRemoved = cryptoKeyManager.removeFriendPubKey(friendId);
                                        if (isRemoved) {
                                            Logger.debug("FriendMsgInManager", "delete old rsa : userId = " + friendId);
                                            cryptoKeyManager.deleteFriendKeys(friendId, context);
                                        }
                                        cryptoKeyManager.saveFriendPubKey(friendId, inviteFriend.getPhone(), context);
                                    }
                                }
                            } else {
                                // update rsa
                                Logger.debug("processIncomingMsg", "add Reinstalled friend" + inviteFriend.getPhone());
                                // Reinstall path: the AES pair and any old public key are cleared
                                // before the new public key is saved. The head image and profile
                                // are then downloaded again.
                                CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
                                cryptoKeyManager.removeAesKeyPair(friendId, 0L, 0, context);
                                if (cryptoKeyManager.removeFriendPubKey(friendId)) {
                                    cryptoKeyManager.deleteFriendKeys(friendId, context);
                                }

                                cryptoKeyManager.saveFriendPubKey(friendId, inviteFriend.getPhone(), context);

                                IClientInstance mClientInstance = Jucore.getInstance().getClientInstance();

                                mClientInstance.DownloadHeadImg(0, 0, friendId);
                                mClientInstance.DownloadProfile(0, 0, friendId);
                                FriendHandler.sendFriendNoticeByFriend(true, f);
                            }
                        }
                        break;
                    case 66:
                        // Responses use the "1_3_1" photo marker, and the same sender check as
                        // invites applies.
                        if ("1_3_1".equals(inviteFriend.getPhoto())) {

                            FriendList friends = AppDataManager.peekInstance().getFriends();

                            long friendId = inviteFriend.getFriendId();
                            if (message.fromUser == null || friendId != message.fromUser.userID) {
                                Logger.debug("processIncomingMsg", "response sender mismatch : userId = " + friendId);
                                break;
                            }
                            long userId = inviteFriend.getUserId();
                            Friend f = new Friend(userId, friendId, null, status);
                            f.getPhoneNumberAndAuthorityId();
                            boolean isPending = "1_5_1".contains(inviteFriend.getGroupName());

                            f.nickName = inviteFriend.getName();
                            f.sortKey = StringConvertUtil.getConvertedText(f.getName());

                            // The authority id comes from stored records with flag 0, the flag
                            // used when saving sent invites. A result of -1 means there is no
                            // matching record, so the response is logged and dropped.
                            int tempAuthorityID = FriendControlMsgDao.getAuthorityIdForUser(friendId, 0, context);
                            if (tempAuthorityID == -1) {
                                FileLogger.logStackTrace();
                                break;
                            }
                            // The stored records are deleted before the friend list is checked, so
                            // they are consumed even when the sender is already a friend.
                            FriendControlMsgDao.deleteControlMsgsByUserAndReceive(tempAuthorityID, friendId, 0, context);
                            f.authorityId = tempAuthorityID;
                            if (friends.getFriendById(userId) == null) {
                                // Remarks "1_4_1" and "1_4_2" hand the response to the callback
                                // with the payload's kexinId as the friend's number. For remark
                                // "1_4_0", the response is saved as a flag-1 record only once per
                                // user and authority.
                                if ("1_4_1".equals(inviteFriend.getRemark()) || "1_4_2".equals(inviteFriend.getRemark())) {
                                    f.number = inviteFriend.getKexinId();
                                    callback.newFriendInviteResponse(null, isPending, f);
                                } else {
                                    if ("1_4_0".equals(inviteFriend.getRemark()) &&
                                            !FriendControlMsgDao.hasControlMsgsForUser(tempAuthorityID, friendId, 1, context)) {
                                        FriendMessage fm = new FriendMessage(
                                                message, tempAuthorityID, friendId, 1
                                        );
                                        fm.saveToDb(context);
                                        // The saved record is registered and reported only when it
                                        // belongs to the current user. Otherwise it stays in the
                                        // database and the event is logged.
                                        if (authorityId == tempAuthorityID) {
                                            IntentDispatcher.getInstance(context).putEntry(fm);
                                            callback.newFriendResponse(fm.id, isPending, f);
                                        }
                                        else {
                                            FileLogger.logStackTrace();
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case 67:
                        if ("1_3_1".equals(inviteFriend.getPhoto())) {

                            long friendId = inviteFriend.getFriendId();
                            if (message.fromUser == null || friendId != message.fromUser.userID) {
                                Logger.debug("processIncomingMsg", "response sender mismatch : userId = " + friendId);
                                break;
                            }
                            long userId = inviteFriend.getUserId();
                            String kexinId = inviteFriend.getKexinId();
                            Friend f = new Friend(userId, friendId, kexinId, status);
                            boolean isPending = "1_5_1".contains(inviteFriend.getGroupName());
                            f.nickName = inviteFriend.getName();
                            int tempAuthorityID = FriendControlMsgDao.getAuthorityIdForUser(friendId, 0, context);
                            // Subtype 67 only consumes the stored outgoing-invite records. It
                            // raises no callback.
                            if (tempAuthorityID != -1) {
                                FriendControlMsgDao.deleteControlMsgsByUserAndReceive(tempAuthorityID, friendId, 0, context);
                                f.authorityId = tempAuthorityID;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
            case 15:
                long mainFriendKexinId = message.fromUser.userID;
                // delete invite msg from local database
                Vector<FriendMessage> controlMessages = new Vector<FriendMessage>(FriendControlMsgDao.getControlMsgsByAuthority(AppDataManager.peekInstance().getCurrentUserId(), context));
                for (FriendMessage fm : controlMessages) {
                    if (fm.userId == mainFriendKexinId) {
                        //remove from db
                        FriendControlMsgDao.deleteControlMsg(fm, context);
                        //remove the entry from IntentDispatcher
                        if(0 != fm.id){
                            IntentDispatcher.getInstance(context).removeEntry(fm.id);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("friendControlMsgId", fm.id);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionDeleteInvitateMsg, context, bundle);
                        break;
                    }
                }

                FriendList localFriendList = AppDataManager.peekInstance().getFriends();
                if (localFriendList.findByUserId(mainFriendKexinId) != null) {
                    // Recording the friend here makes a later invite from the same user go to
                    // pendingFriendsCache in the subtype 65 branch.
                    AppDataManager.peekInstance().deletedFriends.put(mainFriendKexinId, localFriendList.findByUserId(mainFriendKexinId));
                }

                callback.newFriendDelete(mainFriendKexinId);
                break;
            case 14:
                long fromUserId = message.fromUser.userID;
                callback.beDeactived(fromUserId);
                break;
            default:
                break;
        }
    }
}
