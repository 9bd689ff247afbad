/*
 * Pairs a country code with a user-tracking data string.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserTrackingParam {
	public int countryCode;
	public String userTrackingData;
}
