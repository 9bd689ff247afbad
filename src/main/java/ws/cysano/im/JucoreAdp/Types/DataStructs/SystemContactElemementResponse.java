package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

//for class MSG_QUERY_SYSTEM_CONTACT_RESULT

//for enum_User_Info_Update_Type 
//and enum_CONTACT_UPDATE_ELEMENT_TYPE

//for contact update, enum_contact_update_elmentType also compare localId
//in enum_User_Info_Update_Type, presencestatus/ disable status/ profileUpdated
//should be determined by comparing database records

public class SystemContactElemementResponse implements Serializable{

	/**
	 * Fixed UID keeps serialized results readable; bQueryPending below is an int, so its 'true'
	 * case is a numeric test.
	 */
	private static final long serialVersionUID = 1384555906450132493L;
	
	// see enum_CONTACT_UPDATE_ELEMENT_TYPE
	public int enum_contact_update_elmentType;
	// used by upper layer by compare localID in defined database
	public int localId;

	/**
	 * Defaults to zero, which is also a valid index, so zero alone does not show a match exists.
	 */
	public int matchPhoneIndex;
	
	public String matchedPhoneNumber;
	public String matchedEmail;
	
	/** refer to SYSTEMCONTACT_UPDATE_ELEMENT_INFO.bIdentifyQueryPending
	 * for zero byte ,if 'ture', then result is determined by lastLoginTime like gnidIdentifier
	 * otherwise, just compare basedInfo with both users profile version to determine if it is to be displayed*/
	public int bQueryPending;
	
	/**
	 * Separate from publicUserID; UserItem notes commands take the public ID, while localId ties a
	 * result back to a local row.
	 */
	public long foundUserID;
	public long publicUserID;
	public long lastLoginedTime;
	
	public int profileVersionCode;
	public int countryCode;
	public int areaCode;
	
	// upper layer may updata databse relatied to enum_PRESENCE
	public int enum_PRESENCE;
	public String presenceMessage;
}
