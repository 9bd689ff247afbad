/*
 * Downloaded friend record holding the same core fields as Friend, with presence stored as
 * enum_PRESENCE.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class FriendDownloaded {

    public long         userId;
    public long         publicUserID;
    public int          type;
    public int          countryCode;
    public int          areaCode;
    public int          flag;
    public String       displayName;
    public String       presenceMessage;

    public int          devicesVersionCode;
    public int          profileVersionCode;
    /**
     * Takes the place of Friend's presenceStatus; this record also has no Facebook ID or MD5
     * email.
     */
    public int          enum_PRESENCE;
    public long         loginedTime;
    public String       publicKey;	//H=v q=v...
    public String       md5PhoneNumber;
	public String 		md5PhoneNumber2;
}
