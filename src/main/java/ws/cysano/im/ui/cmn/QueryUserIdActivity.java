/*
 * Looks up the stored kexinId, returns it to the caller as a RESULT_OK extra named "kexinId", logs
 * it, and finishes inside onCreate without setting any layout.
 */
package ws.cysano.im.ui.cmn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.util.Logger;

public class QueryUserIdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String kexinId = MyProfileTable.loadKexinId(this);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("kexinId", kexinId);
		this.setResult(Activity.RESULT_OK, resultIntent);
		Logger.log("QueryUserIdActivity", "QueryUserId setResult KexinId:" + kexinId);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		Logger.log("QueryUserIdActivity", "QueryUserId onDestroy");
		super.onDestroy();
	}

}
