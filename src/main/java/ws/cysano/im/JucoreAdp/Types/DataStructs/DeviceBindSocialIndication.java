/*
 * Serializable notice that a device bound or unbound a social account; bDebind tells the two
 * apart.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeviceBindSocialIndication implements Serializable {
	public boolean bDebind;
	public long bindTimestamp;
	public long bindedSocialId;
	public int type;
	
	private static final long serialVersionUID = 6615671646632832702L;
}
