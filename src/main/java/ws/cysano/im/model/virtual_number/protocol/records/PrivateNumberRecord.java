/*
 * Standalone data holder describing a private number: its pay terms, provider, status, display
 * name and times, plus a list of related numbers held as CodeRecord entries.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

import java.util.Vector;

public class PrivateNumberRecord {
    public String areaCode;
    public byte payType;
    public byte payYears;
    public int countryCode;
    public short providerId;
    public int numberType;
    public String serviceName;
    public byte primaryFlag;
    public int statusCode;
    public String displayName;
    public long expireTime;
    public long createdTime;
    public int errorCode;
    public String phoneNumber;
    public long balanceTime;
    public short flagA;
    public short flagB;
    public byte count;
    public byte flagD;
    public int countA;
    public int countB;
    public byte flagE;
    public byte version = 5;
    /**
     * Starts as an empty Vector, so callers can add entries without creating it first.
     */
    public Vector<CodeRecord> numberList = new Vector<>();
}
