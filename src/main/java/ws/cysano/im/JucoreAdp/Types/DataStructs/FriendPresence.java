/*
 * Field-only record of a friend's identity, hashed contact details, location codes and presence,
 * with no behavior of its own.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class FriendPresence {

	// IN OUT structure, friend status
	public long userId;
	public long publicUserID;
	public String displayName;
	public int type;
	public String md5PhoneNumber;
	public String md5PhoneNumber2;

	public String md5Email;
	public String facebookId;

	public int countryCode;
	public int areaCode;

	public int presenceStatus; // 0: offline, 1:online
	public long loginedTime;
	public String publicKey;
	public int devicesVersionCode;
	public int profileVersionCode;
	/**
	 * Test it with a mask such as flag & 0x1 so that any other bit set in flag does not affect the
	 * check.
	 */
	public int flag; // the friend flag(0x1:recently friends)
	public String presenceMessage;
}
