/*
 * Plain data holder for one phone number entry; PrivateNumberRecord keeps a list of these.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class CodeRecord {
    public String areaCode;
    public int countryCode;
    public int payType;
    public String phoneNumber;
    public long orderTime;
    public short providerId;
}
