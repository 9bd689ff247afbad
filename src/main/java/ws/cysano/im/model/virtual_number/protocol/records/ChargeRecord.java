/*
 * Data holder for a charge, built on TimedRecord and BaseRecord, adding amount, balance and rate.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class ChargeRecord extends TimedRecord {
    public long amount;
    public long balance;
    public short level;
    public short rate;
    public byte kind7;
    public long startTime6;
    public long endTime3;
}
