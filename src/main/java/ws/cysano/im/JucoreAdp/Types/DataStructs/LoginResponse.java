/*
 * Serializable login reply with error status, server command and time, presence, offline message
 * counts for user and device, bound social IDs and several version codes.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class LoginResponse implements Serializable {
	private static final long serialVersionUID = 6171686368484729052L;
	public long serverCommand;
	public int errCode;
	public String errReason;
	public int featureListVersionCode;
	public int user_offlineMsgCount;
	public int followersListVersionCode;
	public int enum_PRESENCE;
	public String clientIp;
	public String presenceMessage;
	public long bindedRenrenSocialID;
	public long bindedFacebookSocialID;
	public int configVersionCode;
	public int profileVersionCode;
	public String password;
	public int codecVersionCode;
	/**
	 * Both version fields start as new AppVersion objects, so they are non-null even when the
	 * reply leaves them unset.
	 */
	public AppVersion latestDistributionVer = new AppVersion();
	public AppVersion latestProductStoreVer = new AppVersion();
	public int friendVersionCode;
	public long currentServerTime;
	public int aBindMultipleNumbers;
	public int device_offlineMsgCount;
	public int theBindedEmails;
}
