/*
 * Data holder that adds four public fields to BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class BalanceRecord extends BaseRecord {
    public byte kind6;
    public long startTime5;
    public int count3;
    public long endTime;
}
