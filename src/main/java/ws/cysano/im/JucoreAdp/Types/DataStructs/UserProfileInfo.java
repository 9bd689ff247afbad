/*
 * Full profile of a user: two user ids, name, email, phone, birthday, about text, school, company,
 * address fields, gender code and profile version code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserProfileInfo {
	public long userID;
	public long publicUserId;
	
	public String fullName;
	public String email;
	public String phone;
	public String birthday;
	public String aboutme;
	public String school;
	public String company;

	public String address_country;
	public String address_state;
	public String address_city;
	public int enum_gender_type;
	
	public int profileVersionCode;
}
