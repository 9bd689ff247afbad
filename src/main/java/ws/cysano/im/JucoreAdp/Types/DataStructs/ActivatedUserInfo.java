/*
 * Plain record of one activated user, held in the user list of CheckActivatedUserResponse.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivatedUserInfo {
    public long                 dingtoneId;
    public long                 userId;
    public String               displayName;
    public int 					havePassword;
}
