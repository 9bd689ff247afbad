/*
 * Plain holder for a request to bind a social account, given by its type and the caller's social
 * ID.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class BindSocialAccountCmd {
    public int socialType;
    public long mySocialID;
}
