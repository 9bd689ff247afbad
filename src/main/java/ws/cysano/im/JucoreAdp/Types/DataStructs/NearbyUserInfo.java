/*
 * User info plus a distance; the constructor creates user, so it is non-null at first.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class NearbyUserInfo {
	public UserInfo user;
	public float distance;

	public NearbyUserInfo() {
		user = new UserInfo();
	}
}
