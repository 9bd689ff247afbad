/*
 * Parses a JSON payload, given as bytes or as a string, into code (key "k1"), info (key "info")
 * and extraKey (key "k2"). If parsing fails, the stack trace is printed and fields not yet read
 * keep their defaults (0 or null).
 */
package ws.cysano.im.ui.chat.virtualnumber.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体数据持有类.
 */
public class SmsPayload {
    public int code;

    public String info;

    public String extraKey;

    public SmsPayload(byte[] payload) {
        JSONObject object = null;
        try {
            // new String(byte[]) decodes with the platform default charset; the String constructor
            // below skips that step.
            object = new JSONObject(new String(payload));
            code = object.getInt("k1");
            info = object.getString("info");
            extraKey = object.getString("k2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public SmsPayload(String payload) {
        JSONObject object = null;
        try {
            object = new JSONObject(payload);
            code = object.getInt("k1");
            info = object.getString("info");
            extraKey = object.getString("k2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
