/*
 * Data holder for one phone number with country, area and type, plus BaseRecord fields.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class NumberRecord extends BaseRecord {
    public String areaCode;
    public int countryCode;
    public int numberType;
    public String phoneNumber;
    public byte primaryFlag;
}
