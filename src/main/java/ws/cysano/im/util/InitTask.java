/*
 * Runs startup on an AsyncTask background thread. It sets the StartupUtil context before
 * initCommon, passes no arguments and always returns null.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.os.AsyncTask;

public class InitTask extends AsyncTask {
	private Context context;

	public InitTask(Context context) {
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return initData();
	}

	protected Integer initData(String... params) {
		StartupUtil.initContext(context);

		StartupUtil.initCommon();

		return null;
	}
}
