/*
 * Holds one SMS delivery report as returned by VirtualNumberParser.parseSettings. SmsStatusHandler
 * reads only time, which it uses as the sent message's id, and flag, which selects the outcome.
 */
package ws.cysano.im.ui.chat.virtualnumber.state;

public class SmsDeliveryReport {
    private int code;
    /**
     * Holds the pending message id, not a clock reading, as far as SmsStatusHandler uses it.
     */
    private long time;
    private byte result;
    private int count;
    /**
     * A byte flag; SmsStatusHandler treats 0 and 2 as delivered.
     */
    private byte flag;
    private short segment;

    private long msgId;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsgId(long id) {
        this.msgId = id;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public void setSegment(short segment) {
        this.segment = segment;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

}
