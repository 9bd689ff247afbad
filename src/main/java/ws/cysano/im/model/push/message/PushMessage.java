package ws.cysano.im.model.push.message;

import java.io.Serializable;

/**
 * One offline web message from the server. Type 1 is a link message whose text holds an
 * inapplink tag, type 2 a message shown from a localized text picked by its loc key. Messages sort
 * newest first.
 */
public class PushMessage implements Serializable, Comparable<PushMessage> {
    private static final long serialVersionUID = 1L;

    private long msgId;
    private long timeStamp;
    private int type;
    private String text;
    private String link;
    private String locKey;

    public PushMessage(long msgId, long timeStamp, int type, String text, String link, String locKey) {
        this.msgId = msgId;
        this.timeStamp = timeStamp;
        this.type = type;
        this.text = text;
        this.link = link;
        this.locKey = locKey;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public String getLocKey() {
        return locKey;
    }

    @Override
    public int compareTo(PushMessage other) {
        if (timeStamp != other.timeStamp) {
            return timeStamp > other.timeStamp ? -1 : 1;
        }
        if (msgId != other.msgId) {
            return msgId > other.msgId ? -1 : 1;
        }
        return 0;
    }
}
