/*
 * Result of a private number order; the pay, gain and expire times are doubles rather than longs.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class OrderPrivateNumberResult {
	public int providerId;
	public int provision;
	public String packageServiceId;
	public String phoneNumber;
	public int phoneType;
	public int payType;
	public double payTime;
	public double gainTime;
	public double expireTime;
	public int payYears;
}
