package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

/**
 * bQueryPending is an int, not a boolean, so its 'true' case must be tested numerically.
 */
public class SocialContactElemementResponse implements Serializable {


	private static final long serialVersionUID = 4672515761179530919L;

	public long matchedSocialID;
	public int socialType;
	
	/** refer to SOCIALCONTACT_UPDATE_ELEMENT_INFO.bIdentifyQueryPending
	 * for zero byte ,if 'ture', then result is determined by lastLoginTime like gnidIdentifier
	 * otherwise, just compare basedInfo with both users profile version to determine if it is to be displayed*/
	public int bQueryPending;
	
	/**
	 * Separate from publicUserID; UserItem notes that commands should use the public ID, not this
	 * one.
	 */
	public long foundUserID;
	public long publicUserID;
	public long lastLoginedTime;
	
	public int profileVersionCode;
	public int countryCode;
	public int areaCode;
	
	/**
	 * Defaults to null; it is only meaningful when a user was found.
	 */
	public String PhoneNumberOfUser;
	
	// upper layer may updata databse relatied to enum_PRESENCE
	public int enum_PRESENCE;
	
	public String presenceMessage;
}
