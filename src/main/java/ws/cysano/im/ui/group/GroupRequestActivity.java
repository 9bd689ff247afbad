/*
 * Lists the recommendations stored for one circle, given by the circleID extra, and lets the user
 * accept one, open its details, or clear them all. reloadRequests reads the list from the
 * database, flags a non-empty list and feeds the adapter. It runs at start, when the detail screen
 * returns, after clearing, on the two recommendation broadcasts, and on client message 9.
 * Accepting shows a progress dialog that those broadcasts and message 9 dismiss. If a reload after
 * a detail return, a clear-all or the done broadcast leaves the list empty, the screen closes with
 * RESULT_OK.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.model.notify.CircleMessageHandler;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.group.adapter.GroupRequestAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupRequestActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button backButton;
	private RelativeLayout rightLayout;
	private TextView clearTextView;
	private StretchListView listView;
	private GroupRequestAdapter adapter;
	ArrayList<CircleMessage> requestList;
	private LoadingDialog progressDialog;

	private long circleId;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private MyClientInstCallback clientCallback;

	private final int statusAll = 0;
	private final int statusPending = 1;
	private final int statusAccepted = 2;
	private final int statusRejected = 3;
	private final int statusExpired = 4;
	private final int statusCancelled = 6;
	private final int statusBlocked = 7;
	/**
	 * Request code for GroupRecommendInfoActivity; onActivityResult reloads only for this code.
	 */
	private final int statusDetail = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_request);

		initViews();
		initData();
		bindListeners();
		registerReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The handler is attached again on each resume, and the callback stays registered with the
		// client only between onResume and onPause.
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();

		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.group_back_button);
		clearTextView = (TextView) findViewById(R.id.clear);
		rightLayout = (RelativeLayout) findViewById(R.id.top_layout_right);
		listView = (StretchListView) findViewById(R.id.group_request_list);

		progressDialog = new LoadingDialog(this);
		// The user cannot dismiss the progress dialog; only hideProgress closes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(handler);

		circleId = getIntent().getLongExtra("circleID", 0);

		adapter = new GroupRequestAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setDivider(null);

		reloadRequests();
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		clearTextView.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void registerReceivers() {
		// register download event
		IntentFilter intentFilter = new IntentFilter(
				BroadcastActions.actionCircleRecommendDownload);
		IntentFilter intentFilter1 = new IntentFilter(
				BroadcastActions.actionCircleRecommendDone);
		registerReceiver(receiver, intentFilter);
		// One receiver with two registrations; the single unregisterReceiver in onDestroy removes
		// both filters.
		registerReceiver(receiver, intentFilter1);
	}

	private void reloadRequests() {
		requestList = GroupRecommendDao.listGroupRecommends(circleId, this);
		// A null result changes nothing on screen; an empty list clears the adapter and hides the
		// clear-all area.
		if (requestList != null) {
			if (!requestList.isEmpty()) {
				// Records are flagged in the database before they are handed to the adapter.
				GroupRecommendDao.flagGroupRecommends(circleId, this);
				adapter.setRequests(requestList);
				rightLayout.setVisibility(View.VISIBLE);
			} else {
				adapter.clearRequests();
				rightLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void finishIfEmpty() {
		// Closes only when a list was loaded and is empty; a null list keeps the screen open.
		if (requestList != null && requestList.isEmpty()) {
			onBackPressed();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CircleMessage req = (CircleMessage) parent.getItemAtPosition(position);
		Intent intent = new Intent(GroupRequestActivity.this,
				GroupRecommendInfoActivity.class);

		// The detail screen looks the record up by this id and loads the head photo by photoId.
		intent.putExtra("recommendID", req.id);
		intent.putExtra("photoID", req.photoId);
		
		startActivityForResult(intent, statusDetail);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case statusDetail:
				reloadRequests();
				finishIfEmpty();
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// The accept button carries its CircleMessage as the view tag; a missing tag does
			// nothing and shows no progress.
			CircleMessage req = (CircleMessage) v.getTag();
			if (req != null) {
				showProgress();
				acceptRequest(req);
			}
			break;
			
		case R.id.clear:
		case R.id.top_layout_right:
			showClearAllDialog();
			break;
			
		case R.id.group_back_button:
			onBackPressed();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	private void showClearAllDialog() {
		if (!isFinishing()) {
			MessageDialog dlg = new MessageDialog(this);
			dlg.setTitle(R.string.warning);
			dlg.setMessage(R.string.Key_6047_clear_all_requests);
			dlg.setPositiveButton(R.string.main_sure, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each request is marked neglected, reported to its recommender and deleted,
					// the same steps the detail screen takes for a single neglect.
					for (CircleMessage req : requestList) {
						req.status = CircleMessage.STATE_NEGLECTED;
						GroupManager.notifyRecommendState(
								req.recommenderId, req);
						GroupRecommendDao.deleteRecommended(
								req.groupId, req.recommendedId, GroupRequestActivity.this);
					}
					
					reloadRequests();
					finishIfEmpty();
				}
			});
			dlg.setNegativeButton(R.string.main_cancle, null);
			dlg.show();
		}
	}
	
	private void acceptRequest(CircleMessage req) {
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		String publicKey = cryptoKeyManager.getFriendPubKeyBase64(req.recommendedId);
		// Same choice as the detail screen's accept: sync the member when a public key is stored,
		// otherwise mark accepted, save and notify the recommender.
		if (!StringUtil.isEmpty(publicKey)) {
			CircleMessageHandler.syncCircleMember(req.groupId, 
					req.recommendedId, GroupRequestActivity.this);
		} else {
			req.status = CircleMessage.STATE_ACCEPTED;
			GroupRecommendDao.updateGroupRecommend(req,
					GroupRequestActivity.this);
			// set recommend state
			GroupManager.notifyRecommendState(
					req.recommenderId, req);
		}
	}
	
	private void showProgress() {
		// Skips showing when the dialog is already up or the activity is finishing.
		if (progressDialog!= null && !progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}
	
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BroadcastActions.actionCircleRecommendDownload.equals(action)) {
				reloadRequests();
				hideProgress();
			} else if (BroadcastActions.actionCircleRecommendDone.equals(action)) {
				reloadRequests();
				hideProgress();
				// Only the done broadcast may close the screen; the download broadcast just
				// refreshes the list.
				finishIfEmpty();
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Client message 9 refreshes the list and dismisses the progress dialog.
			case 9:
				reloadRequests();
				hideProgress();
				
				break;

			default:
				break;
			}
		}
	};
}
