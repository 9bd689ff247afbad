/*
 * A demonstration screen for cloud upload and restore, with one progress bar and one result label
 * for each direction. Its Handler tells upload messages (801 result, 802 progress) apart from
 * restore messages (901 result, 902 progress). The upload and restore buttons bring up the loading
 * indicator. The current user id is read from AppDataManager when the screen is created.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class CloudDemoActivity extends BasePrivateActivity implements
		View.OnClickListener {

	private ProgressBar uploadProgressBar;
	private ProgressBar restoreProgressBar;

	private TextView uploadFileText;
	private TextView restoreFileText;

	/** my kexin account id. */
	int accountId;

	private String remotePath = "/dn1-ws-s3-version-test/vd1/5/store/14148518579051918-f544f8b07cac48321207eae5d0826fcb/And.e3e1f3ce8662863ca6d20661c5de756a.CoverM/22c0eb14afb979466246bb262fbc42fb/";
	private String testAccountName = "demo.user@mail.example";
	private String testPassword = "YOUR_TEST_PASSWORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.backuprestoredemo);
		initViews();
		initAccountId();

	}

	private void initViews() {
		uploadFileText = (TextView) findViewById(R.id.tv_file_to_upload);
		restoreFileText = (TextView) findViewById(R.id.tv_file_to_restore);

		uploadProgressBar = (ProgressBar) findViewById(R.id.progressBar_upload);
		restoreProgressBar = (ProgressBar) findViewById(R.id.progressBar_restore);
	}

	private void initAccountId() {
		accountId = AppDataManager.peekInstance().getCurrentUserId();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Result messages carry a Boolean in obj, which is unboxed. True shows a success toast and
	 * false an in-progress toast. The label then shows the literal text "true" or "false".
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b;
			switch (msg.what) {
			case 801:
				dismissLoading();
				boolean uploadSuccess = (Boolean) msg.obj;
				if (uploadSuccess) {
					ToastUtil.show(CloudDemoActivity.this, "上传成功！");
				} else {
					ToastUtil.show(CloudDemoActivity.this, "正在上传。。。");
				}
				uploadFileText.setText(uploadSuccess + "");
				break;
			case 802:
				// Progress messages carry byte counts in the data bundle, and missing keys read as
				// 0. Example: dealtSize 512 and sumSize 2048 set the bar to a quarter. The int
				// casts keep only the low 32 bits, so counts above Integer.MAX_VALUE wrap.
				b = msg.getData();
				if(b != null){
					long dealtSize = b.getLong("dealtSize", 0);
					long sumSize = b.getLong("sumSize", 0);
					uploadProgressBar.setMax((int) sumSize);
					uploadProgressBar.setProgress((int) dealtSize);
				}
				break;
			case 901:
				dismissLoading();
				boolean restoreSuccess = (Boolean) msg.obj;
				if (restoreSuccess) {
					ToastUtil.show(CloudDemoActivity.this, "恢复成功！");
				} else {
					ToastUtil.show(CloudDemoActivity.this, "正在恢复。。。");
				}
				restoreFileText.setText(restoreSuccess + "");
				break;
			case 902:
				b = msg.getData();
				if(b != null){
					long dealtSize = b.getLong("dealtSize", 0);
					long sumSize = b.getLong("sumSize", 0);
					restoreProgressBar.setMax((int) sumSize);
					restoreProgressBar.setProgress((int) dealtSize);
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		// Either button shows the loading indicator; messages 801 and 901 dismiss it.
		switch (v.getId()) {
		case R.id.btn_upload:
			showLoading();
			break;
		case R.id.btn_restore:
			showLoading();
			break;

		default:
			break;
		}
	}

}
