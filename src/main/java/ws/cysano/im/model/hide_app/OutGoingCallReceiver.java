/*
 * Lets the hidden app be opened by dialing "##" followed by the stored launch key. On each
 * outgoing-call broadcast, it compares the dialed number with that code. On a match it cancels the
 * call, starts AdActivity in a new task and sets preference flags. Otherwise it logs an error.
 */
package ws.cysano.im.model.hide_app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;

public class OutGoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppLaunchUtil.isGaActive(context)) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String appLaunchKey = HideAppUtil.getLaunchKey(context);
            // With no stored key, call interception is off, so every outgoing call passes
            // untouched.
            if (appLaunchKey == null || appLaunchKey.length() == 0) {
                return;
            }

            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // For example, a stored key of "1234" requires the dialed number "##1234" exactly.
            String desiredNumber = "##" + appLaunchKey;
            if (number.equals(desiredNumber) && !AppPackageUtil.shouldDisableCallLaunch(context)){
                Logger.info("OutGoingCallReceiver", "APP LAUNCHED BY CALL");
                // Clearing the result data of this ordered broadcast stops the phone from placing
                // the call.
                setResultData(null);

                Intent tempIntent = new Intent(Intent.ACTION_MAIN);
                tempIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                tempIntent.setComponent(new ComponentName(context.getPackageName(), AdActivity.class.getName()));
                tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The flag is written before startActivity, so it is already stored when
                // AdActivity starts.
                if (isKeyStored(context, appLaunchKey)) {
                    PreferenceKeys.putBoolean2("directLogin", true, context);
                }
                context.startActivity(tempIntent);

                if (PreferenceKeys.getBooleanDefaultFalse("hideTestMode", context)) {
                    PreferenceKeys.putBoolean2("callLaunched", true, context);
                }
            } else {
                // Reached for every non-matching number, and also for a match when call launching
                // is disabled.
                Logger.error("OutGoingCallReceiver", "enter wrong appLaunchKey!");
            }
        }
    }

    private boolean isKeyStored(Context context, String key) {
        return new CryptoIdentifier().resolveString(key) != null;
    }
}
