/*
 * Plain mutable holder of registration inputs: public key, full phone number, activation-code
 * options, country and area codes, device name, model and OS version, and OS type.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class RegisterCmd {
	public String publicKey;
	/// identify unique data source
	public String wholephoneNum;
	public int reaskActiveCode;
	public int enum_activecode_language;
	public int enum_activecode_through;
	public int countryCode;
	public int areaCode;
	
	// Device info
	public String deviceName;
	public String deviceModel;
	public String deviceOSVer;
	
	public int osType;
}
