/*
 * Fragment base that forwards auto-lock timer calls to BaseActivity's static timer, logs and
 * tracks onStart, and gives subclasses a touch hook and a pause hook.
 */
package ws.cysano.im.ui.view;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.util.Logger;

public class BaseFragment extends Fragment {

    private static String TAG = "BaseFragment";

    /**
     * Rereads the auto-lock setting. For a simple restart on touch, onUserTouch uses
     * rearmLockTimer instead.
     */
    public void resetLockTimer() {
        BaseActivity.resetLockTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("#### UI SWITCH #### onStart", getClass().getSimpleName() + "," + getClass().getPackage());
        AnalyticsReporter.trackActivityStart(getActivity());
    }

    /**
     * Empty by default. Nothing in BaseFragment calls it.
     */
    public void onPauseHook(){

    }

    public boolean onUserTouch(MotionEvent ev){

        // ACTION_DOWN falls through to default, so every event returns false and the touch is
        // never consumed.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                BaseActivity.rearmLockTimer();
            default:
                return false;
        }

    }
}
