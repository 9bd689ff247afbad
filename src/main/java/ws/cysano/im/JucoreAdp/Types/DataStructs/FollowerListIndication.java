/*
 * Serializable notice carrying a three-part version number for the follower list.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class FollowerListIndication implements Serializable{

	private static final long serialVersionUID = 8050678884157973494L;
	public int majorVer;
	public int middleVer;
	public int minorVer;
}
