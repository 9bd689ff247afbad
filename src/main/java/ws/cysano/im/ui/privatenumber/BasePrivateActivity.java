/*
 * Base for the private-number screens. It owns a shared loading dialog and watches connectivity,
 * so a lost network closes that dialog and shows a toast. It also wraps receiver registration in
 * flags that finish and onDestroy consult. Each showLoading call advances dialogKey and marks that
 * key open in dialogStates, and onDismiss marks the current key closed; subclasses read this state
 * through isDialogAllowed. The connectivity receiver is registered in onCreate and again on the
 * first onResume, and is unregistered in onDestroy.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.HashMap;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public abstract class BasePrivateActivity extends BaseActivity implements
		DialogInterface.OnDismissListener {
	/**
	 * Created in initSystemServices, so it is still null during the registerConnectivityReceiver
	 * call that onCreate makes first.
	 */
	protected LoadingDialog progressDialog;
	private ConnectivityManager connectivityManager;
	private boolean pendingInit = true;
	/**
	 * Set by finish; once true, onResume and registerBroadcastReceiver stop registering anything.
	 */
	private boolean finished;
	private boolean broadcastRegistered;
	private boolean connectivityReceiverRegistered;
	private int dialogKey;
	// Tracks, per shown loading dialog, whether it is still open (false once dismissed)
	private HashMap<Integer, Boolean> dialogStates = new HashMap<Integer, Boolean>();

	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				NetworkInfo localNetworkInfo = connectivityManager
						.getActiveNetworkInfo();
				// An active, available network needs no action; a null or unavailable one closes
				// the loading dialog and shows the network error toast.
				if ((localNetworkInfo != null)
						&& (localNetworkInfo.isAvailable()))
					return;
				dismissLoading();
				ToastUtil.show(context, R.string.toast_network_error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.registerConnectivityReceiver();
		Logger.info("BasePrivateActivity",
				"onCreate66, " + getComponentName().getClassName());
		super.onCreate(savedInstanceState);
		initSystemServices();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume runs the registration again; progressDialog exists by now, so this call
		// is the one that attaches this activity as its dismiss listener.
		if (pendingInit && !finished) {
			pendingInit = false;
			registerConnectivityReceiver();
		}
	}

	private void initSystemServices() {
		connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		progressDialog = new LoadingDialog(this);
	}

	private void registerConnectivityReceiver() {
		connectivityReceiverRegistered = true;
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		if (progressDialog != null) {
			progressDialog.setOnDismissListener(this);
		}
	}

	public void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver,
			IntentFilter intentFilter) {
		if (!finished) {
			broadcastRegistered = true;
			Logger.info("PrivatePackageDetailsActivity",
					"registerBroadcastReceiver==" + finished);
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	public void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
		// One flag covers every receiver passed to registerBroadcastReceiver, so after one
		// unregister call, later calls skip unregisterReceiver until a new registration.
		if (broadcastRegistered) {
			Logger.info("PrivatePackageDetailsActivity",
					"unregisterBroadcastReceiver==");
			unregisterReceiver(broadcastReceiver);
		}
		broadcastRegistered = false;
	}

	@Override
	public void finish() {
		finished = true;
		super.finish();
	}

	private void incrementDialogKey() {
		dialogKey += 1;
		dialogStates.put(dialogKey, true);
	}

	/**
	 * True when no dialog has been shown for the current key (key 0 at start) or that dialog is
	 * still open. Example: showLoading makes key 1 true; onDismiss sets it false, so this returns
	 * false until the next showLoading moves to key 2.
	 */
	protected boolean isDialogAllowed() {
		return !dialogStates.containsKey(dialogKey)
				|| (dialogStates.containsKey(dialogKey) && dialogStates
						.get(dialogKey));
	}

	protected void showLoading() {
		if ((progressDialog != null) && (!progressDialog.isShowing())) {
			if (!isFinishing())
				progressDialog.show();
			// The key advances and is marked open even when the activity is finishing and the
			// dialog was not shown.
			incrementDialogKey();
		}
	}

	protected void showNetworkError() {
		if (!AppDataManager.peekInstance().hasNetwork) {
			dismissLoading();
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.net_error_title);
			dialog.setMessage(R.string.net_error2);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
		}
	}

	protected void dismissLoading() {
		if ((progressDialog != null) && (progressDialog.isShowing())
				&& (!isFinishing())) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connectivityReceiverRegistered)
			unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dialogStates.put(dialogKey, false);
	}
}
