/*
 * Turns Parse push broadcasts into calls to PushMessageFormatter.handleMessage. The payload is a
 * JSON string in the com.parse.Data extra. Its short keys are read into message type, user ID,
 * metadata, link, content and template, and each falls back to empty when absent.
 */
package ws.cysano.im.model.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONObject;

import ws.cysano.im.util.Logger;

public class ParseReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        
        // Only the "cm.im" action is handled; other intents pass through the try and do nothing.
        boolean isPush = "cm.im".equals(intent.getAction());
        
        try {
            if (isPush) {
                
                // [step 0] get extra json object
                String jsonStr = intent.getExtras().getString("com.parse.Data");
                
                if (jsonStr == null) {
                    Logger.error("ParseReceiver", "jsonStr is null, abort!");
                    return;
                }
                
                Logger.info("ParseReceiver", jsonStr);
                JSONObject obj = new JSONObject(jsonStr);
                Iterator<String> itor = obj.keys();
                while (itor.hasNext()) {
                    String key = itor.next();
                    Logger.debug("ParseReceiver", key + ": " + obj.getString(key));
                }
                
                // [step 1] parse
                String msgType = "";
                try {
                    // JSONObject.getString throws when the key is missing, so each catch turns an
                    // absent field into an empty string.
                    msgType = obj.getString("t");
                } catch (Exception e) {
                    msgType = "";
                }
                
                String kexinId = "";
                try {
                    kexinId = obj.getString("i");
                } catch (Exception e) {
                    kexinId = "";
                }
                
                // For type 253 with no "i" field, the ID is taken from "n" instead.
                if (kexinId.length() == 0 && msgType.equals("253")) {
                    try {
                        kexinId = obj.getString("n");
                    } catch (Exception e) {
                        kexinId = "";
                    }
                }
                
                String metaData = "";
                try {
                    metaData = obj.getString("m");
                } catch (Exception e) {
                    metaData = "";
                }
                
                String lk = "";
                try {
                    lk = obj.getString("lk");
                } catch (Exception e) {
                    lk = "";
                }
                
                String content = "";
                try {
                    content = obj.getString("c");
                } catch (Exception e) {
                    content = "";
                }
                
                String template = "";
                try {
                    template = obj.getString("tp");
                } catch (Exception e) {
                    template = "";
                }
                
                // Same rule as the GCM path: 252, 250 and 181 pass without an ID, and others need
                // one. Example: {"t":"253","n":"42"} yields ID "42" and is handled.
                if (kexinId.length() > 0 || msgType.equals("252") ||
                        msgType.equals("250") || msgType.equals("181")) {
                    PushMessageFormatter.handleMessage(context, msgType, kexinId, metaData, lk, content, template);
                } else {
                    Logger.error("ParseReceiver", "get kexinId failed!");
                }
            }
        } catch (Exception e) {
            Logger.error("ParseReceiver", "ParseReceiver exception: " + e.getMessage());
        }
    }
}
