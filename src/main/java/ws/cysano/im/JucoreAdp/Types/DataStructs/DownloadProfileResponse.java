/*
 * Serializable reply to a profile download, giving the UserProfileInfo and the user it belongs to.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadProfileResponse implements Serializable{
    private static final long serialVersionUID = -7856247075644350017L;
    public int errCode;
    public String errReason;
    public UserProfileInfo retProfile;
    public long UserId;
}
