/*
 * Plain web message holding an ID, timestamp, type, title, content, metadata and sender ID, with
 * the sender ID held as a String.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtWebMessage {
    public long msgId;
    public long msgTimeStamp;
    public long msgType;
    public String msgTitle;
    public String msgContent;
    public String msgMeta;
    public String msgSenderID;

}
