/*
 * Base activity for the app's screens that ties the Android lifecycle to the shared AppDataManager
 * singleton. onCreate closes the screen when global startup has not finished, with the exceptions
 * given below, and registers it in ActivityHistory; onDestroy removes it again. onResume first
 * turns a pending push call into a call screen, then starts an incoming-call screen when the
 * network settings report a call state. onStop may set ScreenLockouter.suppressLock, and onStart
 * and onPause only log.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;
import ws.cysano.im.ui.privatenumber.PrivateReceiveCallActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class CmnBaseActivity extends Activity {
    /**
     * Tag passed to AppStateUtil.isAppRunningForeground in onStop; the log calls use their own
     * text.
     */
    private static String TAG = "BaseActivity";

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("#### UI SWITCH #### onResume ", this.getLocalClassName() + "," + this.getPackageName());

        //send pending call msg
        dispatchPendingCall();
        
        final AppDataManager appDataManager = AppDataManager.getInstance();

        // callState 0 means no call, 1 and 2 pick the free and private call screens, and any other
        // value starts nothing. This runs even when dispatchPendingCall has just called finish().
        if(appDataManager.getNetworkSettings().callState != 0)
        {
            if(1 == appDataManager.getNetworkSettings().callState) // free call
            {
                Intent intent = new Intent(this, ReceiveCallActivity.class);
                Friend friend = appDataManager.callFriend;
                // With no callFriend only a log line is written; callState is not reset here, so
                // each later onResume repeats this check.
                if (friend == null) {
                    Logger.log("CmnBaseActivity", "KexinData.getInstance().callFriend is null");
                } else {
                    friend.printInfo();
                    intent.putExtra("friend", friend);
                    intent.putExtra("notification", appDataManager.callNotification);
                    intent.putExtra("callLog", appDataManager.callLog);
                    // The call screen starts in a new task, is kept out of the recent-apps list
                    // and is brought to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
            }
            else if(2 == appDataManager.getNetworkSettings().callState ) // private call
            {
                Intent intent = new Intent(this, PrivateReceiveCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The private call screen gets launchState from AppDataManager here; the push path
                // in dispatchPendingCall passes the fixed value pushCall instead.
                intent.putExtra("launchState", appDataManager.launchState);
                startActivity(intent);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("#### UI SWITCH #### onCreate", this.getLocalClassName() + "," + this.getPackageName());

        // Global initialization is not done yet: close this activity
        // unless it is the WelcomeActivity.
        final String me = this.getLocalClassName();
        // Before startup completes, a screen whose class name lacks WelcomeActivity is finished
        // unless AppPackageUtil.isOnlyCmnInstalled returns true and AccountStore counts zero
        // users. Example: isOnlyCmnInstalled true with 2 accounts makes the condition true, so the
        // screen finishes.
        if (!KexinApp.isStartupDone) {
            if (!me.contains("WelcomeActivity")) {
                int accountsCount = AccountStore.getUserCount(this);
                if(!AppPackageUtil.isOnlyCmnInstalled(this) ||  accountsCount > 0){
                    Logger.log("finished cause no initialization!", me);
                    finish();
                }

            }
        }
        else {
            AppDataManager app = AppDataManager.getInstance();
            // Once startup is done, creating any screen turns a pending init into initDone;
            // initPending itself is left unchanged.
            if (app.initPending) {
                app.initDone = true;
            }
        }

        // Reached even after finish() above, because finish() does not return early; onDestroy
        // removes the entry again.
        ActivityHistory.getInstance().add(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("#### UI SWITCH #### onPause", this.getLocalClassName() + "," + this.getPackageName());
    }

    @Override
    protected void onDestroy() {
        Logger.log("#### UI SWITCH #### onDestroy", this.getLocalClassName()+","+this.getPackageName());
        ActivityHistory.getInstance().remove(this);

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("#### UI SWITCH #### onStop", this.getLocalClassName()+","+this.getPackageName());
        // suppressLock is set only while the app is still in the foreground (for example, another
        // of its own screens replaced this one) and lockInBackground is on; otherwise neither flag
        // changes.
        if (AppStateUtil.isAppRunningForeground(this,TAG)) {
            if (ScreenLockouter.lockInBackground) {
                ScreenLockouter.suppressLock = true;
            }
        }
    }

    /**
     * Empty and without a super call, so no view state is written to the Bundle, and a recreated
     * screen starts from its layout defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("#### UI SWITCH #### onStart", this.getLocalClassName()+","+this.getPackageName());
    }

    /**
     * Handles AppDataManager.pendingPush. Type 6 drops the cached invite and opens
     * RemoteAnswerCallActivity with the type, id and meta. Type 252 opens
     * PrivateReceiveCallActivity with launchState pushCall. Both clear pendingPush and finish this
     * screen, while a null or any other type leaves pendingPush set.
     */
    private void dispatchPendingCall() {
        if(AppDataManager.getInstance().pendingPush != null){
            String msgType = AppDataManager.getInstance().pendingPush.msgType;
            String kexinID = AppDataManager.getInstance().pendingPush.kexinId;
            String meta = AppDataManager.getInstance().pendingPush.meta;
            if(msgType != null){
                if(msgType.equals("6"))//call
                {
                    //1. remove the invite msg in our cache message list
                    CallMsgManage.getInstance().remoreCallInvite(meta);

                    //2. start remote call activity
                    Intent intent = new Intent(this, RemoteAnswerCallActivity.class);
                    intent.putExtra("msgType", msgType);
                    intent.putExtra("kexinId", kexinID);
                    intent.putExtra("meta", meta);
                    // Only NEW_TASK is set here; the 252 branch starts its screen with no flags.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    AppDataManager.getInstance().pendingPush = null;

                    //3. kill current activity
                    finish();
                } else if(msgType.equals("252"))//private call
                {
                    Intent intent = new Intent(this, PrivateReceiveCallActivity.class);
                    intent.putExtra("launchState", "pushCall");
                    intent.putExtra("meta", meta);
                    startActivity(intent);

                    AppDataManager.getInstance().pendingPush = null;
                    //3. kill current activity
                    finish();
                }
            }
            // Set whenever a push was pending on entry, including unknown types, whose pendingPush
            // stays in place and is seen again on the next onResume.
            AppDataManager.getInstance().callDispatched = true;
        }
    }
}
