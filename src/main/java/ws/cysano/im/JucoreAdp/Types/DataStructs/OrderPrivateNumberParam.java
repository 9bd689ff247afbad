/*
 * Input for ordering a private number: the package and provider, number details, payment choice
 * and years, and the starting flags and call forwarding settings.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class OrderPrivateNumberParam {
	public String packageServiceId;
	public String providerId;
	public int phoneType;
	public int countryCode;
	public int areaCode;
	public String phoneNumber;
	public String formerPhoneNumber;
	public int payType;
	public String coupon;
	public int payYears;
	public String displayName;
	/**
	 * The flags are plain ints here, while PrivatePhoneItemOfMine stores the same settings as
	 * booleans.
	 */
	public int suspendFlag;
	public int primaryFlag;
	public int silentFlag;
	public int callForwardFlag;
	public String forwardNumber;
	public int forwardDestCode;
	public int forwardCountryCode;
	public int isSpecialNumber;
	public int callPlanId;
}
