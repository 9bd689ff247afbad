/*
 * Data holder that adds a level and a time span to BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class SubscriptionRecord extends BaseRecord {
    public int count5;
    public int level;
    public long endTime;
    public long startTime8;
}
