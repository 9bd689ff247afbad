/*
 * Sends content-free signaling messages to a single user through Jucore's message instance. Each
 * send method builds a new DtMessage with a freshly allocated id and a fixed type and subtype pair
 * (29/41, 30/41, 20/46, 21/49, 10/65, 28/66), leaves content and metadata empty, and hands it to
 * SendMsgToUser. The sendSignal methods pass 1 as the last send argument and the sendControl
 * methods pass 0x10; syncMember simply calls sendSignalType21.
 */
package ws.cysano.im.model.notify;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class ChatActionSender {

    public static void sendSignalType29(long userID) {
        DtMessage message = new DtMessage();
        // AllocMessageID is called on every send, so repeated calls for the same user produce
        // messages with separate ids.
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 29;
        message.msgSubType = 41;
        // Both length fields stay zero to match the null content and meta, so the message carries
        // only its type, subtype and id.
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        // The user id is passed through as given, with no check that it is non-zero.
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 1);
    }

    public static void sendSignalType30(long userID) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 30;
        message.msgSubType = 41;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 1);
    }

    public static void sendSignalType20(long userID) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 20;
        message.msgSubType = 46;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 1);
    }

    public static void sendSignalType21(long userID) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 21;
        message.msgSubType = 49;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 1);
    }

    /**
     * Tells one member that the circle's member list changed (signal type 21).
     */
    public static void syncMember(long userID) {
        sendSignalType21(userID);
    }

    public static void sendControlType10(long userID) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 10;
        message.msgSubType = 65;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        // Control messages go out with 0x10 as the last argument, where the signal methods use 1.
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 0x10);
    }

    public static void sendControlType28(long userID) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance()
                              .getMessageInstance()
                              .AllocMessageID();
        message.enumMsgType = 28;
        message.msgSubType = 66;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance()
              .getMessageInstance()
              .SendMsgToUser(userID, message, 0x10);
    }
}
