/*
 * Base for records that add an end time, a second start time and a kind to BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class TimedRecord extends BaseRecord {
    public long endTime;
    public byte kind2;
    public long startTime2;
}
