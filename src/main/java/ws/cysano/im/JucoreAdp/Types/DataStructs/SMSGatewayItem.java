package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Primary and backup gateways are independent ID/pids pairs; nothing here keeps them consistent.
 */
public class SMSGatewayItem {

	// Gateway ID //
	public long gatewayPrimary;   // primary gateway ID
	public long gatewayBackup;   // second gateway ID

	public String gatewayPrimaryPids; // primary pids
	public String gatewayBackupPids; // second pids

	public String phoneNumber;     // phone number
	/**
	 * Single-precision float, so fractional rates are rounded.
	 */
	public float smsRate;       // sub sms rate //
}
