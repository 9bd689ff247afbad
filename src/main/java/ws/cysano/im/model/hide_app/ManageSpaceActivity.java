/*
 * Acts as an invisible trampoline: on creation it broadcasts the MANAGE_SPACE action, limited to
 * this app's package by setPackage, and finishes at once without showing a layout.
 */
package ws.cysano.im.model.hide_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("ws.cysano.im.action.MANAGE_SPACE");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
