/*
 * Serves as the landing screen for secretary notifications: it shows nothing and, on each resume,
 * starts one destination based on app state and then finishes. The destination is the welcome
 * screen before setup, sign-in when logged out, an empty screen during a call, and the main screen
 * otherwise.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;

public class SecretaryStartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        startTargetActivity(this);
        // Finishing right after the start keeps this screen out of the back stack.
        finish();
    }

    private void startTargetActivity(Context context) {
        // The AppDataManager instance is dereferenced directly, so it must exist when this screen
        // resumes.
        AppDataManager appData = AppDataManager.peekInstance();
        Intent intent = new Intent();

        // Order matters: the start screen's setup is checked before login, and login before the
        // network block.
        if (!appData.appInitialized) {
            Logger.info("s", " to WelcomeActivity.class");
            intent.setClass(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (!appData.isLoggedIn) {
            Logger.info("s", " to SignInActivity.class");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(context, SignInActivity.class);

        } else {
            if (AppDataManager.peekInstance().getNetworkSettings()
                    .isInCall()) {
                Logger.info("s", "to blank activity");
                // The in-call branch sets no flags, so the empty screen opens in the current task.
                intent.setClass(context, EmptyActivity.class);
            } else {
                Logger.info("s", " to MainActivity.class");
                // When AppPackageUtil.isCmnApp is true, firstRun is cleared before the main screen
                // opens.
                if (AppPackageUtil.isCmnApp(context) && AppDataManager.peekInstance().firstRun) {
                    AppDataManager.peekInstance().firstRun = false;
                }
                intent.setClass(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        context.startActivity(intent);
    }
}
