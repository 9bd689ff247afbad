/*
 * Declares the notifications for message traffic: incoming direct and group messages, an offline
 * message count, batches of web offline messages with their command response, and delivery
 * acknowledgements by message ID.
 */
package ws.cysano.im.JucoreAdp.Message;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public interface IMessageCallback {

  boolean OnMessageIn(IncomingMessage message);

  boolean OnGroupMessageIn(IncomingGroupMessage message);

  boolean OnOfflineMessageIndication(int messageCount);

  boolean OnGetWebOfflineMessage(long nFetchCount, int nGetCount,
      Vector<DtWebMessage> pvectorWebMsg,
      CommonCmdResponse cmdResp);

  boolean OnMessageDeliverAckConfirm(long msgid);
}
