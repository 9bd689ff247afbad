/*
 * A full-screen dialog activity for cloud backup and restore errors, driven by the
 * "cloud_exception_id" extra. Four switches on that id pick the layout (two buttons or one), the
 * title, the message and the button labels; an id of 0 or any unlisted value leaves the inflated
 * defaults. Each button press maps the id to a pair of integers, a cloud action and an action
 * state. The pair is sent in a broadcast, and the activity then finishes.
 * CloudDialogFlag.isShowing is true from onCreate until onDestroy, and Back is ignored.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.service.CloudDialogFlag;
import ws.cysano.im.model.cloud.CloudBackupThreadPool;
import ws.cysano.im.model.cloud.CloudRestoreThreadPool;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class CloudExceptionDialogActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText;
	private TextView messageText;
	
	private LinearLayout pnLayout;
	private Button negativeButton;
	private Button positiveButton;
	
	private RelativeLayout pbLayout;
	private Button singlePositiveButton;
	
	/**
	 * Read once in initFromIntent; later used by onClick to decide which action pair to broadcast.
	 */
	private int exceptionId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_cloud_exception);
		CloudDialogFlag.isShowing = true;
		// The window is stretched to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Views must be looked up before initFromIntent fills them, and listeners are attached
		// last.
		initViews();
		initFromIntent();
		setClickListeners();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.kexin_dialog_title);
		messageText = (TextView) findViewById(R.id.kexin_dialog_message_text);
		pnLayout = (LinearLayout) findViewById(R.id.kexin_dialog_pn_linearlayout);
		pbLayout = (RelativeLayout) findViewById(R.id.kexin_dialog_pb_relativelayout);
		negativeButton = (Button) findViewById(R.id.kexin_dialog_negative_button);
		positiveButton = (Button) findViewById(R.id.kexin_dialog_positive_button);
		singlePositiveButton = (Button) findViewById(R.id.kexin_dialog_single_positive_button);
	}
	
	private void initFromIntent() {
		// get exception id from intent
		exceptionId = getIntent().getIntExtra("cloud_exception_id", 0);
		applyLayoutForException(exceptionId);
		setTitleForException(exceptionId);
		setMessageForException(exceptionId);
		setButtonsForException(exceptionId);
	}

	/**
	 * Chooses between the two-button layout and the single-button layout.
	 */
	private void applyLayoutForException(int exceptionId) {
		// Ids 1, 2, 4, 6, 9 and 10 get the two-button row; 3, 5, 7 and 8 get the single button.
		switch (exceptionId) {
		case 1:
		case 2:
		case 4:
		case 6:
		case 9:
		case 10:
			showPnLayout();
			break;
		case 3:
		case 5:
		case 7:
		case 8:
			showProgressLayout();
			break;
		default:
			break;
		}
	}

	private void setTitleForException(int exceptionId) {
		switch (exceptionId) {
		case 1:
		case 6:
			titleText.setText(R.string.Key_6253_backup_failed);
			break;
		case 2:
			titleText.setText(R.string.Key_6281_low_online_space);
			break;
		case 3:
		case 7:
		case 8:
			titleText.setText(R.string.warning);
			break;
		case 4:
			titleText.setText(R.string.Key_6333_restore_failed);
			break;
		case 5:
			titleText.setText(R.string.error);
			break;
		case 9:
		case 10:
			titleText.setText(R.string.warning);
			break;
		default:
			break;
		}
	}
	
	private void setMessageForException(int exceptionId) {
		switch (exceptionId) {
		case 1:
		case 4:
		case 6:
			messageText.setText(R.string.Key_6280_poor_network_when_backup);
			break;
		case 2:
			messageText.setText(R.string.Key_6282_low_online_space_content);
			break;
		case 3:
		case 5:
			// The required space is an int extra defaulting to 0, inserted into the message as a
			// format argument; onClick reads the same extra as megabytes for id 5.
			int minimalRequiredSpace = getIntent().getIntExtra("cloud_min_space", 0);
			messageText.setText(getString(R.string.Key_6286_device_low_space_when_restore, minimalRequiredSpace));
			break;
		case 7:
		case 8:
			messageText.setText(R.string.Key_6348_backup_on_3g_warning);
			break;
		case 9:
			// Showing the message also clears the pool's enabled flag, so the first id-9 dialog
			// gets Key_6742. Later ones get Key_6743 until the flag is set again; id 10 does the
			// same with the restore pool.
			if (CloudBackupThreadPool.getInstance().enabled) {
				messageText.setText(R.string.Key_6742);
				CloudBackupThreadPool.getInstance().enabled = false;
			} else {
				messageText.setText(R.string.Key_6743);
			}
			break;
		case 10:
			if (CloudRestoreThreadPool.getInstance().enabled) {
				messageText.setText(R.string.Key_6745);
				CloudRestoreThreadPool.getInstance().enabled = false;
			} else {
				messageText.setText(R.string.Key_6746);
			}
			break;
		default:
			break;
		}
	}
	
	private void setButtonsForException(int exceptionId) {
		switch (exceptionId) {
		case 1:
		case 4:
		case 6:
			negativeButton.setText(R.string.retry);
			positiveButton.setText(R.string.cancel);
			break;
		case 2:
			negativeButton.setText(R.string.ok);
			positiveButton.setText(R.string.Key_6239_upgrade_button);
			break;
		case 3:
		case 5:
		case 7:
		case 8:
			singlePositiveButton.setText(R.string.ok);
			break;
		case 9:
			negativeButton.setText(R.string.Key_6744);
			positiveButton.setText(R.string.friends_ignore);
			break;
		case 10:
			negativeButton.setText(R.string.Key_6747);
			positiveButton.setText(R.string.friends_ignore);
			break;

		default:
			break;
		}
	}
	
	private void showProgressLayout() {
		pnLayout.setVisibility(View.GONE);
		pbLayout.setVisibility(View.VISIBLE);
	}

	private void showPnLayout() {
		pnLayout.setVisibility(View.VISIBLE);
		pbLayout.setVisibility(View.GONE);
	}
	
	private void setClickListeners() {
		negativeButton.setOnClickListener(this);
		positiveButton.setOnClickListener(this);
		singlePositiveButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CloudDialogFlag.isShowing = false;
	}

	@Override
	public void onClick(View view) {
		// Negative button: 1 gives (one, 2), 2 gives (one, 6), 4 gives (two, 4), 6 gives (three,
		// 2), 9 gives (one, 8), 10 gives (two, 10). Positive button: 1 gives (one, 6), 2 gives
		// (one, 7), 4 gives (two, 8), 6 gives (three, 5), 9 gives (one, 9), 10 gives (two, 11).
		// Each pair is a media type and a state.
		switch (view.getId()) {
		case R.id.kexin_dialog_negative_button:
			switch (exceptionId) {
			case 1:
				// retry backup
				sendCloudAction(StorageConstants.mediaTypeOne, 2);
				break;
			case 2:
				sendCloudAction(StorageConstants.mediaTypeOne, 6);
				break;
			case 4:
				// retry restore
				sendCloudAction(StorageConstants.mediaTypeTwo, 4);
				break;
			case 6:
				sendCloudAction(StorageConstants.mediaTypeThree, 2);
				break;
			case 9:
				sendCloudAction(StorageConstants.mediaTypeOne, 8);
				break;
			case 10:
				sendCloudAction(StorageConstants.mediaTypeTwo, 10);
				break;
			default:
				break;
			}
			break;
		case R.id.kexin_dialog_positive_button:
			switch (exceptionId) {
			case 1:
				// cancel backup
				sendCloudAction(StorageConstants.mediaTypeOne, 6);
				break;
			case 2:
				// upgrade
				sendCloudAction(StorageConstants.mediaTypeOne, 7);
				onUpgradeDone();
				break;
			case 4:
				// cancel restore
				sendCloudAction(StorageConstants.mediaTypeTwo, 8);
				break;
			case 6:
				sendCloudAction(StorageConstants.mediaTypeThree, 5);
				break;
			case 9:
				sendCloudAction(StorageConstants.mediaTypeOne, 9);
				break;
			case 10:
				sendCloudAction(StorageConstants.mediaTypeTwo, 11);
				break;
			default:
				break;
			}
			break;
		case R.id.kexin_dialog_single_positive_button:
			switch (exceptionId) {
			case 5:
				// compare free device space with the required space given in megabytes
				int minimalRequiredSpace = getIntent().getIntExtra("cloud_min_space", 0);
				// The product is computed in double, so large megabyte counts cannot overflow int:
				// 100 MB gives 104,857,600 bytes. Free space must be strictly greater to send
				// state 4; otherwise state 8 is sent.
				if (FileUtil.getAvailableSpace(this) > minimalRequiredSpace*1024.0*1024.0){
					sendCloudAction(StorageConstants.mediaTypeTwo, 4);
				} else {
					sendCloudAction(StorageConstants.mediaTypeTwo, 8);
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// Every click closes the dialog, including the single button for ids 3, 7 and 8, which
		// broadcast nothing.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// back is ignored so that one of the dialog buttons has to be chosen
	}

	private void onUpgradeDone() {
	}

	/**
	 * Logs the pair, then broadcasts it under the keys "cloud_action" and "cloud_action_state" on
	 * the exception-deal action.
	 */
	private void sendCloudAction(int cloudAction, int cloudActionState) {
		Logger.log(CloudExceptionDialogActivity.class.getSimpleName(),
		              "send broadcast cloudAction:" + cloudAction + ", cloudActionState:"
		                      + cloudActionState);
		Bundle bundle = new Bundle();
		bundle.putInt("cloud_action", cloudAction);
		bundle.putInt("cloud_action_state", cloudActionState);
		BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, bundle);
	}

}
