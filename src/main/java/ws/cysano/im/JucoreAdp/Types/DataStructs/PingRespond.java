package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PingRespond implements Serializable {
	private static final long serialVersionUID = 8428015213714086645L;
	public int PingRequestID;
	public int errorCode; // in case of error, this field describe it.
	public String bestServerPing;
	public String IPtoISOCountryCode;
	/**
	 * nPort is an int, so the full unsigned port range up to 65535 fits.
	 */
	public int nPort;
}
