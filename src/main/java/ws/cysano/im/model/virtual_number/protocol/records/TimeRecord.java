/*
 * Standalone start and end time with a kind; it does not extend BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class TimeRecord {
    public long endTime;
    public byte kind;
    public long startTime;
}
