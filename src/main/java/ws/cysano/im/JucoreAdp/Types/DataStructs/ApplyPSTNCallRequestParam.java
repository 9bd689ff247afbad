/*
 * Request parameters for setting up a phone-network call. It holds the caller, the origin country,
 * the target number, the call type and version, and the routing IDs used to place the call.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ApplyPSTNCallRequestParam {
	public long callerId;
	public int fromCountryCode;
 	public PSTNPhoneNumber targetPhoneNumer;
 	public int enum_pstn_call_type;
 	public int callVersion;
 	
 	public int callerESId; // pstn caller
 	public int preferredPid;  //demandingess Protocol Id, ES, SR  
 	public int PGId; //CallInId
 	public int preferredPGID; //CallOutId
 	public PSTNPhoneNumber callerPhoneNumber;
 	public int callerESCloudId;//CallerId.getCloudId()
 	public String networkId;  //getNetworkingOperatorName()
 	
 	/**
 	 * Both phone-number fields are created here, so callers can fill in their members directly
 	 * without building them first.
 	 */
 	public ApplyPSTNCallRequestParam() {
        super();
        targetPhoneNumer = new PSTNPhoneNumber();
        callerPhoneNumber = new PSTNPhoneNumber();
    }
}
