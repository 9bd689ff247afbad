/*
 * A candidate private number that can be applied for, with provider, type, category, location and
 * the number itself.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PrivatePhoneInfoCanApply {
	public String packageServiceId;
	public int providerId;
	public int phoneType;
	public int category;
	public int countryCode;
	public int areaCode;
	public String cityName;
	public String isoCountryName;
	public String phoneNumber;

}
