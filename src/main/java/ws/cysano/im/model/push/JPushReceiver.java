/*
 * A broadcast receiver whose onReceive is empty, so every broadcast sent to it is ignored.
 */
package ws.cysano.im.model.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushReceiver extends BroadcastReceiver {	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
