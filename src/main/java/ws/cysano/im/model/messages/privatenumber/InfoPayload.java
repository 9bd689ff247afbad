/*
 * Parses a JSON payload, given as bytes or text, into its "k1" integer and "info" string. On a
 * JSON error it prints the trace and leaves the fields unset or partly set.
 */
package ws.cysano.im.model.messages.privatenumber;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoPayload {
	public int keyId;
	public String info;

	public InfoPayload(byte[] metaBytes) {
		try {
			JSONObject infoJObj = new JSONObject(new String(metaBytes));
			keyId = infoJObj.getInt("k1");
			info = infoJObj.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public InfoPayload(String payLoad) {
		try {
			JSONObject infoJObj = new JSONObject(payLoad);
			keyId = infoJObj.getInt("k1");
			info = infoJObj.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
