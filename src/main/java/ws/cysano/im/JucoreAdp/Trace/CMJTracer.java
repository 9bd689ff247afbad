/*
 * Each static method picks one severity and hands tag and text to the tracer obtained from
 * Jucore.getInstance(). The v and d methods both route to DebugLog, so verbose and debug output
 * cannot be told apart downstream. Calls made while Jucore.initDone is false are dropped without
 * any buffering.
 */
package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Static logging helpers that forward to the native tracer once Jucore is initialized.
 */
public class CMJTracer {

    private static final boolean APP_ON_OFF = false;
    /**
     * This is a compile-time constant true, so every method below forwards to the native tracer;
     * setting it false would silence all of them at once.
     */
    private static final boolean NATIVE_ON_OFF = true;

    public static void i(String tag, String log) {
        if(NATIVE_ON_OFF) {
            if(Jucore.initDone) 
                Jucore.getInstance().getTracer().KeyInfoLog(tag, log);
        }
    }

    public static void e(String tag, String log) {
        if(NATIVE_ON_OFF) {
            if(Jucore.initDone)
                Jucore.getInstance().getTracer().ErrorLog(tag, log);
        }
    }

    public static void d(String tag, String log) {
        if(NATIVE_ON_OFF) {
           if(Jucore.initDone)  
               Jucore.getInstance().getTracer().DebugLog(tag, log);
        }
    }

    public static void v(String tag, String log) {
        if(NATIVE_ON_OFF) {
           if(Jucore.initDone)  
               Jucore.getInstance().getTracer().DebugLog(tag, log);
        }
    }

    public static void w(String tag, String log) {
        if(NATIVE_ON_OFF) {
           if(Jucore.initDone)  
               Jucore.getInstance().getTracer().WarnLog(tag, log);
        }
    }

    public static void printBmpOutOfMemInfo(Throwable e) {
    }
}
