/*
 * Holds a single long timestamp, read through getTimestamp; the no-argument constructor leaves it
 * at 0.
 */
package ws.cysano.im.ui.chat.state;

/**
 * 时间戳持有者
 */
public class TimestampHolder {

    private long timestamp;

    /**
     * 获取时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 构造函数，初始化时间戳
     */
    public TimestampHolder(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 默认构造函数
     */
    public TimestampHolder() {
    }
}
