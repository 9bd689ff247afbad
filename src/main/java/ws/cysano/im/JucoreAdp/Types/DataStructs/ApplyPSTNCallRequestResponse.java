/*
 * Server reply to a phone-network call request. It holds the transaction ID, wait and block times,
 * the balance, rate-table details, and the PSTNPGSInfo entries with their notification timings. It
 * also carries the per-call rate figures and a security token.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class ApplyPSTNCallRequestResponse {
	public long transactionId;	  	
	public int antispamWaitTime;		
	public int antispamBlockTime;	
	public float balance;  
	public String rateMd5;
	public String rateURL;
	public int rateVersion;
	/**
	 * One PSTNPGSInfo entry per server in the list; the field is null until it is filled in.
	 */
	public Vector<PSTNPGSInfo> pgsList;  //PSTN_PGS
	public int pgsCfgTimeToNotifyCharge;	
	public int pgsCfgTimeToNotifyBalanceExhausted; 
	public float targetCallRate;
	public float targetCallFirstInterval;
	public float targetCallSubInterval;
	public float targetCallTax;
	public float targetCallConnectFee;
	public String securityToken;
}
