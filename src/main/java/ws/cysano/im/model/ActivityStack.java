/*
 * Process-wide singleton stack of activities that can finish every entry, newest first, or finish
 * and drop a single entry chosen by class name.
 */
package ws.cysano.im.model;

import android.app.Activity;

import java.util.Stack;

import ws.cysano.im.util.Logger;

// 模块活动堆栈
public class ActivityStack extends Stack<Activity> {
    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void finishAll() {
        while (!isEmpty()) {
            Activity activity = pop();
            activity.finish();
        }
    }

    /**
     * Scans from index 0, the oldest entry, and stops at the first activity whose fully qualified
     * class name matches, ignoring case. That activity is removed and then finished. If nothing
     * matches, the method logs and returns false.
     */
    public synchronized boolean finishActivity(String activityName) {
        boolean result = false;
        for (int i = 0; i < size(); i++) {
            Activity activity = get(i);
            if (activity.getClass().getName().equalsIgnoreCase(activityName)) {
                remove(i);
                activity.finish();
                Logger.debug("ActivityStack", "pop the " + i + " activity:" + activityName + " success!");
                result = true;
                return result;
            }
        }
        Logger.debug("ActivityStack", "pop activity:" + activityName + " failed!");
        return result;
    }

}
