/*
 * Data holder for call plan figures such as minutes, quota and remaining minutes, on top of
 * BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class CallPlanRecord extends BaseRecord {
    public long endTime;
    public byte kind4;
    public long minutes;
    public byte status;
    public long planId;
    public long quota;
    public long remainMinutes;
    public long startTime3;
}
