/*
 * Contract for sending messages to one user, several users, a session, followers, friends or a
 * group, and for sending signaling messages. It also covers requesting and confirming offline
 * messages and fetching or deleting web offline messages. An optional message ID cache can be set
 * so that allocated IDs skip ones already recorded.
 */
package ws.cysano.im.JucoreAdp.Message;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;

public interface IMessageInstance {

  void SetMessageIDCache(IMessageIDCache iDCache);

  long AllocMessageID();

  /**
   * The overload with a trailing boolean adds a flag that decides whether the message is stored
   * for delivery confirmation before it is sent.
   */
  boolean SendMsgToUser(long userid, DtMessage message, int eCtrl, boolean check);

  boolean SendMsgToUser(long userid, DtMessage message, int eCtrl);

  boolean SendMsgExToUser(long userid, DtMessage message, DtMessageExtend extend, int otr);

  boolean SendMsgToUser(long[] aDstUserid, long nDstUseridCount, DtMessage message, int eCtrl);

  boolean SendMsgToSession(long sessionid, DtMessage message, int eCtrl);

  boolean SignalingMessage(long userid, DtMessage message, int eCtrl);

  boolean SignalingMessage(long[] aDstUserid, long nDstUseridCount, DtMessage message, int eCtrl);

  boolean SendMsgToFollowers(DtMessage message, int eCtrl);

  boolean SendMsgToFriends(DtMessage message, int eCtrl);

  boolean SendMsgToGroup(long groupid, int type, DtMessage message, int eCtrl, boolean check);

  boolean SendMsgToGroup(long groupid, int type, DtMessage message, int eCtrl);

  boolean RequestMessage(long sessionid, long msgid);

  boolean RequestAllMessage();

  boolean RequestAllMessage(long sessionid, long lastmsgid);

  boolean ConfirmOfflineMsgDelivered(long sessionid, long msgid);

  boolean SendSecondNumActivateMsgToFollowers(DtMessage message, int eCtrl);

  boolean GetWebOfflineMessage(long msgid, int num, boolean read);

  boolean DelWebOfflineMessageByID(long msgid, int curCount, long getMaxMsgId, boolean delete);
}
