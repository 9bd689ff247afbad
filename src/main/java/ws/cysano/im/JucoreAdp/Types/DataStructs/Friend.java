/*
 * Plain record of one friend. It holds the user IDs, type, area and country codes, a flag, the
 * display name and presence message, and version codes. It also carries presence status, login
 * time, public key, Facebook ID, and MD5 hashes of phone numbers and email.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class Friend {
    public long  userId;
    public long  publicUserID;
    public int 	 type;
    public int   areaCode;
    public int   countryCode;
    public int   flag;
    public String displayName;
    public String presenceMessage;
    public int   devicesVersionCode;
    public int   profileVersionCode;
    public int   presenceStatus;
    public long  loginedTime;
    public String publicKey;	//H=v q=v...
    public String facebookId;
    public String md5PhoneNumber;
    public String md5PhoneNumber2;
    public String md5Email;

    /**
     * Sets nothing, so every field keeps its Java default: 0 for numbers and null for strings.
     */
    public Friend() {
      
    }
}
