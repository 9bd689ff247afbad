/*
 * Result of a number validity check: an error code and the area code that was found.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class IsValidNumberReturnValue {
	public int errCode;
	public long areaCode;
}
