/*
 * Plain holder of email-registration inputs: email, country code, activation-code options, an
 * access-code value, device details and OS type.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class RegisterEmailCmd {
	
	public String emailId;
	public int countryCode;

	public int reaskActiveCode;
	public int enum_activecode_language;
	public int showAccessCode;

	// Device info
	public String deviceName;
	public String deviceModel;
	public String deviceOSVer;
	
	public int osType;
}
