/*
 * Process-wide singleton stack of activities that finishAll empties by finishing each one.
 */
package ws.cysano.im.model;

import android.app.Activity;

import java.util.Stack;

public class ActivityHistory extends Stack<Activity> {
    private static ActivityHistory instance;

    private ActivityHistory() {
    }

    public static synchronized ActivityHistory getInstance() {
        if (instance == null) {
            instance = new ActivityHistory();
        }
        return instance;
    }

    /**
     * Pops from the top, so newer activities finish first and the stack ends empty.
     */
    public void finishAll() {
        while (!isEmpty()) {
            Activity activity = pop();
            activity.finish();
        }
    }

}
