/*
 * Data holder for order times and counts, built on the fields of TimedRecord and BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class OrderRecord extends TimedRecord {
    public long createdTime;
    public long expireTime;
    public byte kind3;
    public int count2;
    public long endTime2;
    public short level;
    public long lastUpdate;
}
