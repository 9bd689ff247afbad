/*
 * Holds slideshow choices and supplies the option lists for them from string-array resources. Each
 * static getter loads its array from the given context's resources on every call.
 */
package ws.cysano.im.model.gesture;

import android.content.Context;
import android.content.res.Resources;

import ws.cysano.privatecall.R;

/**
 * Plain holder: callers set these fields, and nothing here fills or validates them.
 */
public class SlideSettings {
    public int durationIndex;
    public String transitionValue;
    public boolean slideLoop;
    public boolean slideReverse;

    public static String[] getSlideDurations(Context context) {
        Resources res = context.getResources();
        return res.getStringArray(R.array.slide_durations);
    }

    public static String[] getSlideTransitionValues(Context context) {
        Resources res = context.getResources();
        return res.getStringArray(R.array.slide_trasitions_value);
    }

    public static String[] getSlideTransitionKeys(Context context) {
        Resources res = context.getResources();
        return res.getStringArray(R.array.slide_trasitions_key);
    }
}
