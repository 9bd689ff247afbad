/*
 * Phone number with a short country code and a byte local length, which caps that length at 127.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PhoneNumber {
	public short countryCode;
	public long areacode;
	public byte localNumLen;
	public String wholePhoneNum;
}
