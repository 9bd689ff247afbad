/*
 * Starts CMCoreService with startReason "startOnDefender" only when AppLaunchUtil.isGaActive
 * allows it, and always finishes at once without ever setting a layout.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.util.AppLaunchUtil;

public class AppDefenderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppLaunchUtil.isGaActive(this)) {
            finish();
            return;
        }

        Intent intent = new Intent(this, CMCoreService.class);
        intent.putExtra("startReason", "startOnDefender");
        startService(intent);
        finish();
    }
}
