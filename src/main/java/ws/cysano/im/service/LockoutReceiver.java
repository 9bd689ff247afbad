/*
 * A base broadcast receiver with a public flag that callers use to track whether it is registered.
 */
package ws.cysano.im.service;

import android.content.BroadcastReceiver;

abstract class LockoutReceiver extends BroadcastReceiver{
	public boolean hasRegistered;
}
