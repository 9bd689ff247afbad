/*
 * A dialed number split into country, destination and remaining parts next to the full number, all
 * kept as strings.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * 获取已拨打PSTN完整号码的所有信息：
 *
 */
public class PSTNPhoneNumber {
	public String countryCode;
	public String destCode;
	public String remainNum;
	public String fullNumber;
	public boolean international;
	public int enum_pstn_phone_type;
}
