package ws.cysano.im.model.push.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.util.Logger;

/**
 * Turns the offline web messages delivered after login into PushMessages. The text is the
 * message content; the meta JSON may carry "link" and "loc-key". Messages of types other than 1
 * and 2 are kept out.
 */
public class MessageParser {
    public ArrayList<PushMessage> messages = new ArrayList<PushMessage>();

    public void parseMessages(Vector<DtWebMessage> webMessages) {
        messages.clear();
        if (webMessages == null) {
            return;
        }
        for (DtWebMessage webMessage : webMessages) {
            if (webMessage == null) {
                continue;
            }
            int type = (int) webMessage.msgType;
            if (type != 1 && type != 2) {
                Logger.debug("MessageParser", "skip web message type " + type);
                continue;
            }
            String link = "";
            String locKey = "";
            if (webMessage.msgMeta != null && webMessage.msgMeta.length() > 0) {
                try {
                    JSONObject meta = new JSONObject(webMessage.msgMeta);
                    link = meta.optString("link", "");
                    locKey = meta.optString("loc-key", "");
                } catch (JSONException e) {
                    Logger.error("MessageParser", "bad meta of web message " + webMessage.msgId);
                }
            }
            String text = webMessage.msgContent == null ? "" : webMessage.msgContent;
            messages.add(new PushMessage(webMessage.msgId, webMessage.msgTimeStamp, type, text, link,
                    locKey));
        }
    }
}
