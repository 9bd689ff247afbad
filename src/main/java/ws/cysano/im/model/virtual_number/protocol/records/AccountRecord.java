/*
 * Standalone data holder with public account fields, much like AccountDetailRecord, but it does
 * not extend BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class AccountRecord {
    public long balance;
    public long creditLimit;
    public long usedAmount;
    public long freeAmount;
    public byte currencyFlag;
    public short rateCode;
    public long updateTime;
    public byte enabled;
    public byte kind;
    public long lastPayTime;
    public long expireTime;
    public int months;
    public long startTime;
    public long endTime;
}
