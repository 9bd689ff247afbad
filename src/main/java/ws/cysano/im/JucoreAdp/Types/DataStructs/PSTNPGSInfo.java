/*
 * One network agent's location, ISP, load and cloud zone, plus its SIP provider list; isBGPNetwork
 * is an int flag.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class PSTNPGSInfo {
	public int isBGPNetwork;
	public String agentId;
	public String networkId;
	public int load;
	public String continent;
	public String continentRegion;
	public String countryCode;
	public String state;
	public String isp;
	public int cloudZoneId;

	public Vector<SIPProviderInfo> sipProviderList;

}
