/*
 * Reads the display name, area code, country code and local number from the JSON keys dispname,
 * pnac, pncc and pnrm. A JSON error stops reading and leaves later fields null.
 */
package ws.cysano.im.model.messages.privatenumber;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateNumberInfo {
	public String displayName;
	public String areaCode;
	public String countryCode;
	public String localNumber;

	public PrivateNumberInfo(byte[] infoBytes) {
		try {
			JSONObject infoJObj = new JSONObject(new String(infoBytes));
			displayName = infoJObj.getString("dispname");
			areaCode = infoJObj.getString("pnac");
			countryCode = infoJObj.getString("pncc");
			localNumber = infoJObj.getString("pnrm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
