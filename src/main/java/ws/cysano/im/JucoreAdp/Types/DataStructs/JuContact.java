/*
 * Contact entry pairing a user ID with a hashed phone number and a display name.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuContact {
	public long userID;
	public String md5PhoneNumber;
	public String displayName;

}
