/*
 * A user's private numbers as a Vector, with the provision value and a coupon and its expiry time.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class PrivatePhoneList {
	public int provision;
	public Vector<PrivatePhoneItemOfMine> a_phone_list;
	public String coupon;
	public double couponExpireTime;
}
