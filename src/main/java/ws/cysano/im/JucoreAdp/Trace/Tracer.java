/*
 * Joins tag and text as "tag : log" (tag "Net" and log "up" give "Net : up") and sends the result
 * to the same-level JucoreAdpApi method. Unlike CMJTracer, it does not check Jucore.initDone.
 */
package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

public class Tracer {
    public void DebugLog(String tag, String log) {
        Jucore.getInstance().getJucoreAdpApi().DebugLog(tag + " : " + log);
    }

    public void WarnLog(String tag, String log) {
        Jucore.getInstance().getJucoreAdpApi().WarnLog(tag + " : " + log);
    }

    public void ErrorLog(String tag, String log) {
        Jucore.getInstance().getJucoreAdpApi().ErrorLog(tag + " : " + log);
    }

    public void KeyInfoLog(String tag, String log) {
        Jucore.getInstance().getJucoreAdpApi().KeyInfoLog(tag + " : " + log); 
    }
}
