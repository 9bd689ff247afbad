/*
 * Block record with file and message metadata whose natural order is ascending timestamp, so
 * sorting a list of them puts the oldest first.
 */
package ws.cysano.im.model.block;

public class BlockItem implements Comparable {

    public int type;
    public String name;
    public long size;
    public int count;
    public long timestamp;
    public String path;

    public String extra;
    public long endTime;
    public int msgType;
    public String content;

    @Override
    public int compareTo(Object another) {
        // The cast means comparing with anything other than a BlockItem throws ClassCastException.
        BlockItem ei = (BlockItem) another;
        return compareByTime(ei);
    }

    public int compareByTime(BlockItem another) {
        BlockItem ei = another;
        // Long.compare gives the sign without subtracting, so far-apart timestamps cannot overflow
        // the result.
        return Long.compare(this.timestamp, ei.timestamp);
    }
}
