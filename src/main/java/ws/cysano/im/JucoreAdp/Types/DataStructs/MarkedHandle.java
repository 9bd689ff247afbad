/*
 * Binds an Android Handler to a command cookie and tag.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import android.os.Handler;

public class MarkedHandle {
	public Handler handler;
	public long cmdCookie;
	public int cmdTag;

	public MarkedHandle(long tmpCmdCookie, int tmpCmdTag, Handler tmpHandler) {
		// With a null handler all three fields keep their defaults of null, 0 and 0, so the cookie
		// and tag passed in are dropped.
		if (tmpHandler != null) {
			handler = tmpHandler;
			cmdCookie = tmpCmdCookie;
			cmdTag = tmpCmdTag;
		}
	}
}
