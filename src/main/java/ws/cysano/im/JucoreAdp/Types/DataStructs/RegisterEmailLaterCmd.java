/*
 * Plain holder of an email address with a language setting and a reaskActiveCode value.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class RegisterEmailLaterCmd {
	public String email;
	
	// customer specified language
	public int enum_registerCodeLanguage;
	
	public int reaskActiveCode;
}
