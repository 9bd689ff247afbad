/*
 * Plain holder for one SIP provider: its id, location fields, server address, phone prefix, an int
 * codec value and PSTN phone details.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Describe SIP Provider features
 */

public class SIPProviderInfo {

	public long sipId;
	
    public String countryCode;  // eg CN
    public String state;
    public String continent;
    public String continentRegion;

	public String sipServerAddress;
	public String phonePrefix;
	
    public int codec;   // codec
    
    public PSTNPhoneNumber phoneInfo;
}
