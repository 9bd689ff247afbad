/*
 * Callback contract that a listener implements to receive events: new chat, command and call
 * messages, changes in unread counts, missed calls, friend requests, invites, responses and
 * deletions, deactivation of an id, and SMS send status for virtual numbers.
 */
package ws.cysano.im.service;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

public interface IJucoreServiceCallback {

  void newMessage(ChatGroupMessage data, ChatGroup chatGroup, DownloadAdapter adapter,
      IncomingMessage incomingmsg);

  void newVirtualNumberMsgNumsChange(int groupId, ChatGroup chatGroup);

  /**
   * Two overloads exist: this one carries no details, and the next one carries the message id and
   * type.
   */
  void newCmdMessage();

  void newCmdMessage(long msgId, int msgType);

  void newCmdMessageNumsChange(int cmdMsgNums);

  void newVoipCallMessage(int chatType, Friend remoteFriend);

  void newMissedVoipCallNoti(Friend remoteFriend);

  void newFriendRequest(int msgType, Friend account);

  void newFriendResponse(int type, boolean isAccepted, Friend remoteAccount);

  void newFriendInviteIn(String qrCode, Friend newFriend);

  void newFriendInviteResponse(String content, boolean isAccepted, Friend newFriend);

  void newFriendDelete(long kexinID);

  void beDeactived(long kexinID);

  boolean virtualNumberSendSmsReturnStatus(byte smsStatus, long messageId);

}
