/*
 * Plain data holder with public fields for account amounts, limits and times, added to the count,
 * kind, flags and startTime from BaseRecord.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class AccountDetailRecord extends BaseRecord {
    public long balance;
    public long creditLimit;
    public long usedAmount;
    public long freeAmount;
    public byte currencyFlag;
    public short rateCode;
    public long updateTime;
    public byte enabled;
    public long lastPayTime;
    public long expireTime;
    public int months;
    public long startTime4;
    public long endTime;
    public byte kind5;
}
