/*
 * Summary of a user: two user ids, display name, profile version, country, state and city, gender
 * code, presence status, last login time and presence message.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserInfo {
	public long publicUserId;
	public long userId;
	public String displayName;
	public int profileVersionCode;
	public String address_country;
	public String address_state;
	public String address_city;
	public int enum_gender_type;
	
	// for access right tree(KOP)
	public int presenceStatus;
	public long lastloginTime;
	
	public String presenceMessage;
}
