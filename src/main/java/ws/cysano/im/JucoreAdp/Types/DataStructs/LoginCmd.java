/*
 * Login request fields; timeZone is read from the device's default zone when the object is
 * created.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.TimeZone;

public class LoginCmd {
	public int enum_PRESENCE;
	public String presenceMessage;
	public String timeZone = TimeZone.getDefault().getDisplayName(false,
			TimeZone.SHORT);
}
