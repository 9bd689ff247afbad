/*
 * Serializable notice that a friend was activated or deactivated, as told by bDeactive, with the
 * friend's name and hashed phone number.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class FriendActivationIndication implements Serializable {
	public long FriendUid;
	public boolean bDeactive;
	public String displayName;
	public String md5PhoneNumber;
	private static final long serialVersionUID = -1444072376891172176L;
}
