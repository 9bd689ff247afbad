package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Payment request fields; number, month, year and cvv are plain Strings with no checks here.
 */
public class BrainTreePurchaseParam {
	public String productId;// product ID which created before on developer center
	public String action;
	public float amount;
	public String currency;
	public String number;
	public String month;
	public String year;
	public String cvv;
	public String isoCountryCode;
	public String deviceData;
	public String platform;
	public String appScope;
	public long couponCode;// using pgs
	public String buyInfo;
	public int quantity;
	public long couponId;
}
