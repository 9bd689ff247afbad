/*
 * Prepares DtMessage objects and hands them to the adapter API from the Jucore singleton. Most
 * send paths give a message an ID if it has none, make sure its metadata ends with a zero byte,
 * and set the metadata length to match before forwarding. IDs come from the adapter. When a cache
 * has been set, allocation skips IDs already in it and records each new one. The store-confirm
 * overloads record the message in DeliverAckStore before delegating to the plain overload.
 */
package ws.cysano.im.JucoreAdp.Message;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;
import ws.cysano.im.model.ack.DeliverAckStore;

public class MessageInstance implements IMessageInstance {

  /**
   * Returns null for null, and returns the same array when it is empty or its last byte is already
   * zero. Only the last byte is checked. Otherwise the bytes are copied into an array one byte
   * longer with a zero at the end: {65, 66} becomes {65, 66, 0}, while {65, 0} is returned as is.
   */
  public byte[] ensureMetaEndWithZero(byte[] origin) {
    byte[] dest = null;
    if (origin == null) dest = null;
    else if (origin.length == 0) dest = origin;
    else {
      byte last = origin[origin.length - 1];
      if (last != 0) {
        dest = new byte[origin.length + 1];
        System.arraycopy(origin, 0, dest, 0, origin.length);
        dest[origin.length] = 0;
      } else dest = origin;
    }
    return dest;
  }

  /**
   * Optional cache read by AllocMessageID; while it is null, IDs come straight from the adapter
   * with no duplicate check and nothing is recorded.
   */
  public IMessageIDCache msgIdCacheImpl = null;

  public void SetMessageIDCache(IMessageIDCache pIMessageIDCache) {
    msgIdCacheImpl = pIMessageIDCache;
  }

  /**
   * With a cache set, keeps asking the adapter for IDs until it gets one the cache does not hold,
   * then adds that ID to the cache. The loop only ends once the adapter returns an unseen ID.
   */
  public long AllocMessageID() {
    long allocMessageID;
    if (msgIdCacheImpl == null) {
      allocMessageID = Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
    } else {
      do {
        allocMessageID = Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
      } while (msgIdCacheImpl.contains(allocMessageID));
      // Recording the ID here makes any later allocation reject it, even if the adapter hands it
      // out again.
      msgIdCacheImpl.addToCache(allocMessageID);
    }
    return allocMessageID;
  }

  /**
   * The ID is assigned before DeliverAckStore records the message, so the stored entry and the
   * sent message share it. The plain overload then finds a non-zero ID and keeps it. With the flag
   * false, this behaves exactly like the plain overload.
   */
  public boolean SendMsgToUser(long dstUserid, DtMessage pDtMessage, int eCtrlFlag,
      boolean bStoreConfirmFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();

    if (bStoreConfirmFlag) DeliverAckStore.type(dstUserid, pDtMessage, eCtrlFlag);

    //actual call to send message
    return this.SendMsgToUser(dstUserid, pDtMessage, eCtrlFlag);
  }

  /**
   * A msgId of 0 means unassigned: a new ID is allocated and written back into the caller's
   * DtMessage, so the caller can read it after the call.
   */
  public boolean SendMsgToUser(long dstUserid, DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    // The trailing zero is added before the length is taken, so msgMetaLen counts it: two metadata
    // bytes not ending in zero give msgMetaLen 3. When the metadata is null, msgMetaLen keeps its
    // earlier value.
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    CMJTracer.i("SendMsgToUser",
        "from:" + Jucore.myUserId + ", to:" + dstUserid + ", msgType:"
            + pDtMessage.enumMsgType
            + ", msgSubType:" + pDtMessage.msgSubType + ", msgId:" + pDtMessage.msgId + ", eCtrl:"
            + eCtrlFlag);

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgToUser(dstUserid, eCtrlFlag, pDtMessage.msgId,
            pDtMessage.enumMsgType, pDtMessage.msgSubType, pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  /**
   * Prepares the message the same way as the single-user send, then also forwards the extend
   * object's format levels and push fields. Those fields are read directly, so extend must not be
   * null.
   */
  public boolean SendMsgExToUser(long dstUserid, DtMessage pDtMessage, DtMessageExtend extend,
      int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    CMJTracer.i("SendMsgToUser",
        "from:" + Jucore.myUserId + ", to:" + dstUserid + ", msgType:"
            + pDtMessage.enumMsgType
            + ", msgSubType:" + pDtMessage.msgSubType + ", msgId:" + pDtMessage.msgId + ", eCtrl:"
            + eCtrlFlag);

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgExToUser(dstUserid, eCtrlFlag, pDtMessage.msgId,
            pDtMessage.enumMsgType, pDtMessage.msgSubType, pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta,
            extend.mySupportMaxMsgFormatLevel, extend.targetMsgFormatLevelRequire,
            extend.pushonlyText, extend.pushonlyMeta, extend.pushDisplayName,
            extend.pushTemplate);
  }

  /**
   * Sends one message with a single ID to an array of users. nDstUseridCount is logged and
   * forwarded but not checked here against the array's length.
   */
  public boolean SendMsgToUser(long[] aDstUserid, long nDstUseridCount, DtMessage pDtMessage,
      int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;
    CMJTracer.i("SendMsgToUsers",
        "from:" + Jucore.myUserId + ", dstCount:" + nDstUseridCount + ", msgType:"
            + pDtMessage.enumMsgType
            + ", msgSubType:" + pDtMessage.msgSubType + ", msgId:" + pDtMessage.msgId + ", eCtrl:"
            + eCtrlFlag);

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgToUser(aDstUserid, nDstUseridCount, eCtrlFlag,
            pDtMessage.msgId,
            pDtMessage.enumMsgType, pDtMessage.msgSubType, pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  public boolean SendMsgToSession(long sessionid, DtMessage pDtMessage, int eCtrlFlag) {
    return false;
  }

  /**
   * Prepares the ID and metadata the same way as the send paths but writes no log line before
   * forwarding.
   */
  public boolean SignalingMessage(long dstUserid, DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    return Jucore.getInstance().getJucoreAdpApi()
        .SignalingMessage(dstUserid, eCtrlFlag, pDtMessage.msgId,
            pDtMessage.enumMsgType, pDtMessage.msgSubType, pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  /**
   * Array form of the signaling call; the count and the array are forwarded as given.
   */
  public boolean SignalingMessage(long[] aDstUserid, long nDstUseridCount, DtMessage pDtMessage,
      int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    return Jucore.getInstance().getJucoreAdpApi()
        .SignalingMessage(aDstUserid, nDstUseridCount, eCtrlFlag,
            pDtMessage.msgId, pDtMessage.enumMsgType, pDtMessage.msgSubType,
            pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  /**
   * Takes no destination argument; after the usual ID and metadata preparation it forwards without
   * logging.
   */
  public boolean SendMsgToFollowers(DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgToFollowers(eCtrlFlag, pDtMessage.msgId, pDtMessage.enumMsgType,
            pDtMessage.msgSubType, pDtMessage.msgContentLen, pDtMessage.pUTF8_Content,
            pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  /**
   * Same preparation and forwarding pattern as the follower send, with no log line.
   */
  public boolean SendMsgToFriends(DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgToFriends(eCtrlFlag, pDtMessage.msgId, pDtMessage.enumMsgType, pDtMessage.msgSubType,
            pDtMessage.msgContentLen, pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen,
            pDtMessage.pUTF8_Meta);
  }

  /**
   * Follows the same pattern as the user store-confirm overload: the ID is assigned first, so the
   * stored record and the sent group message share it, and levels goes to both.
   */
  public boolean SendMsgToGroup(long groupid, int levels, DtMessage pDtMessage, int eCtrlFlag,
      boolean bStoreConfirmFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();

    if (bStoreConfirmFlag) DeliverAckStore.type(groupid, levels, pDtMessage, eCtrlFlag);

    //actual call to send message
    return this.SendMsgToGroup(groupid, levels, pDtMessage, eCtrlFlag);
  }

  /**
   * After the usual preparation, parses the metadata as a JSON array only to log it. A parse
   * failure is logged, and the send still goes ahead with the bytes unchanged.
   */
  public boolean SendMsgToGroup(long groupid, int levels, DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    CMJTracer.i("SendMsgToGroup",
        "from:" + Jucore.myUserId + ", to:" + groupid + ", msgType:"
            + pDtMessage.enumMsgType
            + ", msgSubType:" + pDtMessage.msgSubType + ", msgId:" + pDtMessage.msgId + ", eCtrl:"
            + eCtrlFlag);

    // After normalization, any non-empty metadata ends with a zero byte. Requiring more than one
    // byte skips metadata that is just that zero, as well as empty metadata.
    if (pDtMessage.pUTF8_Meta != null && pDtMessage.pUTF8_Meta.length > 1) {
      try {
        JSONArray jsonArray = new JSONArray(new String(pDtMessage.pUTF8_Meta));
        CMJTracer.e("SendMsgToUser", "meta data: " + jsonArray.toString());
      } catch (JSONException e) {
        e.printStackTrace();
        CMJTracer.e("SendMsgToUser", "print meta data failed!");
      }
    }

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendMsgToGroup(groupid, levels, eCtrlFlag, pDtMessage.msgId,
            pDtMessage.enumMsgType, pDtMessage.msgSubType, pDtMessage.msgContentLen,
            pDtMessage.pUTF8_Content, pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta);
  }

  /**
   * Passes the session and message IDs straight to the adapter, without allocating anything or
   * touching the ID cache.
   */
  public boolean RequestMessage(long sessionid, long msgid) {
    return Jucore.getInstance().getJucoreAdpApi().RequestMessage(sessionid, msgid);
  }

  public boolean RequestAllMessage() {
    return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage();
  }

  public boolean RequestAllMessage(long sessionid, long lastmsgid) {
    return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage(sessionid, lastmsgid);
  }

  public boolean ConfirmOfflineMsgDelivered(long sessionid, long msgid) {
    return Jucore.getInstance().getJucoreAdpApi().ConfirmOfflineMsgDelivered(sessionid, msgid);
  }

  /**
   * Uses the same preparation as the follower send, but the adapter takes eCtrlFlag as its last
   * argument rather than its first.
   */
  public boolean SendSecondNumActivateMsgToFollowers(DtMessage pDtMessage, int eCtrlFlag) {
    //do some preparations in updating the message id!
    if (pDtMessage.msgId == 0) pDtMessage.msgId = AllocMessageID();
    pDtMessage.pUTF8_Meta = ensureMetaEndWithZero(pDtMessage.pUTF8_Meta);
    if (pDtMessage.pUTF8_Meta != null) pDtMessage.msgMetaLen = pDtMessage.pUTF8_Meta.length;

    //actual call to send message
    return Jucore.getInstance().getJucoreAdpApi()
        .SendSecondNumActivateMsgToFollowers(pDtMessage.msgId, pDtMessage.enumMsgType,
            pDtMessage.msgSubType, pDtMessage.msgContentLen, pDtMessage.pUTF8_Content,
            pDtMessage.msgMetaLen, pDtMessage.pUTF8_Meta, eCtrlFlag);
  }

  /**
   * Forwards the maximum message ID, the count and the delete flag unchanged.
   */
  public boolean GetWebOfflineMessage(long nMsgMaxId, int nMsgGetNum, boolean bFGDelete) {
    return Jucore.getInstance().getJucoreAdpApi()
        .GetWebOfflineMessage(nMsgMaxId, nMsgGetNum, bFGDelete);
  }

  public boolean DelWebOfflineMessageByID(long mMsgMaxId, int nGetMsgNum, long nCurMsgNum,
      boolean bFGDelete) {
    return Jucore.getInstance().getJucoreAdpApi()
        .DelWebOfflineMessageByID(mMsgMaxId, nGetMsgNum, nCurMsgNum, bFGDelete);
  }
}
