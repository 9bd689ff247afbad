/*
 * Serializable reply to the password operations. It holds an error code and reason, the remaining
 * tries and lock time, and location hints. It also carries the user ID and a secure cookie.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class CommonSuperPasswordResponse implements Serializable {

	private static final long serialVersionUID = -5015054005903766141L;
	public int errCode;
	public String errReason;
	public int leftTryTimes;
	public int leftLockTime;
	public String gpsHint;
	public String spaceUrl;
    /**
     * The coordinates are ints here, unlike the string latitude and longitude in
     * ChangeSuperPasswordCmd.
     */
    public int lat;
    public int lng;
    public long userId;
	public String secureCookie;

}
