/*
 * First migration screen. It links to the download page of the other app and only starts the
 * second step, for a result, once the package "ws.cysano.cmn" is installed. The hasLogout flag
 * comes back from the second step through onActivityResult. It is returned to this screen's caller
 * with result code 65284, either from the back button or from the finish override.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.ChannelAddressReader;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class MigrateFirstStepActivity extends BaseActivity implements OnClickListener{
	private Button backButton;
	private Button downloadButton;
	private Button hasDownloadButton;
	/**
	 * Only changed by onActivityResult, from the second step's result intent.
	 */
	private boolean hasLogout = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.migrate_first_step);
		findViews();
		setListeners();
	}
	
	
	private void findViews(){	
		backButton = (Button)findViewById(R.id.migrate_first_step_back_btn);
		downloadButton = (Button)findViewById(R.id.migrate_first_step_download_button);
		hasDownloadButton = (Button)findViewById(R.id.migrate_first_step_has_download_button);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		hasDownloadButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.migrate_first_step_back_btn:   //backKey pressed
			// The back button always sets the result, even when hasLogout is false. Other exits
			// set it only when it is true.
			Intent intent = new Intent();
			intent.putExtra("hasLogout", hasLogout);
			setResult(65284, intent);
			finish();			
			break;
		case R.id.migrate_first_step_download_button:
			//Statistics
			AnalyticsReporter.trackOnce(MigrateFirstStepActivity.this, "migratefirststep_ga", "Migration", "migratefirststep_downloadcmn", null);
			downloadCmnApk();
			break;
		// The next step starts only once the package "ws.cysano.cmn" is present. Otherwise a
		// toast asks for the download.
		case R.id.migrate_first_step_has_download_button:  //go to the next step if cmn is installed
			if (isCmnInstalled()) {
				Intent intent2 = new Intent(MigrateFirstStepActivity.this, MigrateSecondStepActivity.class);
				startActivityForResult(intent2, 65283);
			} else {
				Toast.makeText(MigrateFirstStepActivity.this, R.string.please_download_cmn, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}	
	}
	
	/**
	 * Takes the rate address for this build's channel and swaps the package name in it to get the
	 * other app's listing. An empty address does nothing.
	 */
	private void downloadCmnApk () {	
		ChannelAddressReader reader = new ChannelAddressReader();
		String channelName = FileUtil.getChannel(this);
		String rateUrl = reader.getRateAddress(this, channelName);
		//ws.cysano.im change to ws.cysano.cmn
		if (!"".equals(rateUrl)) {
			rateUrl = rateUrl.replace("ws.cysano.im", "ws.cysano.cmn");
			Logger.debug("download", "download cmn apk:" + rateUrl);
			Uri uri = Uri.parse(rateUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
	}
	
	/**
	 * check whether Cmn has installed
	 */
	private boolean isCmnInstalled () {
		// getPackageInfo throws NameNotFoundException when the package is absent. info then stays
		// null and the method returns false.
		boolean flag = false;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo("ws.cysano.cmn", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (null != info) {
			flag = true;
		}
		return flag;
	}
	
	
	//pass the logout state back to the caller
	@Override
	public void finish() {
		// Other ways of finishing return the flag only when a logout happened.
		if (hasLogout) {
			Intent intent = new Intent();
			intent.putExtra("hasLogout", hasLogout);    //has logout
			setResult(65284, intent);
		}
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // A null result intent leaves the earlier value unchanged.
	   if (null != data) {
		   hasLogout = data.getBooleanExtra("hasLogout", false);
	   }
	 }
}
