/*
 * Describes a purchasable item: amount, price and currency, text fields and store ids, type,
 * expiration, country, minute and text allowances, int-array scopes, base rate, and minute and
 * text arrays.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/** for Item purchase update */
public class VirtualProduct {
	public long amount;
	public float price;
	public String currency;
	
	public String subject;
	public String description;
	public String bundleID;
	public String productId; 
	
	public String name;
	
	public int enum_virtual_product_type;
	public int expiration;
	public String isoCountryCode;
	public int minutes;
	public int texts;
	
	public int[] countryCodeScope;
	public int[] callScope;
	public int[] textScope;	
	public float baseRate;
	
	public int[] minutesArrays;
	public int[] textsArrays;	
}
