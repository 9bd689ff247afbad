/*
 * Shows one group circle's details: its name, round head image, member count and unread request
 * badge, and which rows and buttons the current user gets. onCreate loads the circle from the
 * shared friend index by the "circleId" extra, then sets permissions, the head image and the
 * counts. Row clicks open other screens, and the results from those screens refresh the parts they
 * may have changed. Server replies come back as Handler messages while the screen is in the
 * foreground, and broadcasts about circle deletion, exit, recommendations and head images close or
 * refresh it at any time. The value of circle.memberCount compared with myUserId decides between
 * the two permission layouts.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.notify.PushNotifier;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout photoNameLayout;
	private RelativeLayout managerLayout;
	private RelativeLayout notifyLayout;
	private RelativeLayout memberLayout;
	private RelativeLayout requestLayout;
	private RelativeLayout addLayout;
	private RelativeLayout inviteLayout;
	private TextView memberNumberText;
	private TextView requestNumberText;
	private ImageView setupQuestionImage;
	private TextView nameText;
	private ImageView headImage;
	private Button disbandButton;
	public final String TAG = "GroupDetailActivity";
	private LoadingDialog loadingDialog;

	/**
	 * Request codes for startActivityForResult; onActivityResult matches returned results against
	 * these values.
	 */
	private final int requestDisband = 1;
	private final int requestChat = 3;
	private final int requestMembers = 4;
	private final int requestEdit = 6;
	private final int requestManager = 7;
	private final int requestApplications = 8;

	/**
	 * Read from the "circleId" intent extra, with 0 when the extra is absent; every reload of
	 * circle looks this id up again.
	 */
	long circleId;
	Circle circle;
	FriendListCache circleStore;
	long myUserId;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private MyClientInstCallback instCallback;

	/**
	 * Created on the thread that builds the activity, so it runs on the main thread and may touch
	 * views directly; instCallback forwards server replies here by msg.what.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 35:
				// Starts at -1 so a reply with no response object counts as a failure and the
				// photo is left alone.
				int errCode = -1;
				UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse)msg.getData().getSerializable("updateHeadImgResponse");
				if (updateHeadImgResponse != null) {
					errCode = updateHeadImgResponse.errCode;
				}
				if (errCode == 0) {
					// The old photo file is deleted before the new bytes are saved, then the view
					// is redrawn and other screens are notified; the loading dialog is hidden
					// whether or not this succeeds.
					if (headImageData != null && !StringUtil.isEmpty(headImagePath)) {
						String oldPhotoPath = circle.photoPath;
						PrivateNumberUtils.deleteFile(oldPhotoPath);
						circle.savePhoto(headImageData, headImagePath, GroupDetailActivity.this);
						updateHeadImage();
						GroupManager.notifyCircleHeadChanged(circle.circleId);
					}
				}
				hideLoading();
				break;
			// Hides the dialog and reloads name and counts from the store.
			case 23:
				hideLoading();
				refreshCircle();

				break;
			// Removes the circle from the shared store and the recommendations the current user
			// made for it, then returns RESULT_OK with "exit_result" set to "exit_ok" to the
			// caller.
			case 24:
				hideLoading();
				circleStore.deleteFriend(circle);
				GroupRecommendDao.deleteRecommendedByRecommender(circle.circleId, AppDataManager.peekInstance().getCurrentUser().userId, GroupDetailActivity.this);
				Intent intent = new Intent();
				intent.putExtra("exit_result", "exit_ok");
				setResult(RESULT_OK, intent);
				finish();
				break;
			// Hides the dialog and shows the timeout message instead of changing any data.
			case 16:
				hideLoading();
				showTimeoutDialog();
				break;
			case 10: {
				long circleID = msg.getData().getLong("circleId");
				{
					// Uses the same test as the non-manager branch of updatePermissions. Each
					// stored recommendation is first marked closed, saved and has its photo row
					// deleted, and then all recommendation rows for the circle are removed.
					if (circleID == circle.circleId && (circle.memberCount == 0
							|| circle.memberCount != myUserId)) {

						ArrayList<CircleMessage> recommends = GroupRecommendDao
								.listGroupRecommends(circle.circleId, GroupDetailActivity.this);
						if (recommends != null && !recommends.isEmpty()) {
							for (CircleMessage recommend : recommends) {
								recommend.status = CircleMessage.STATUS_CLOSED;
								GroupRecommendDao.updateGroupRecommend(recommend, GroupDetailActivity.this);
								PhotoTableOperation.deletePhoto(recommend.photoId, GroupDetailActivity.this);
							}
						}

						GroupRecommendDao.deleteGroupRecommends(circle.circleId, GroupDetailActivity.this);
					}
				}
				hideLoading();
				// The cleanup above and the closing below run only when the id matches the
				// circle shown here.
				if (circleID == circle.circleId) {
					circleStore.deleteFriend(circle);
					finish();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * One receiver handles all five actions. Only a delete broadcast carrying this circle's id
	 * closes the screen, and the head image broadcast only redraws the picture.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BroadcastActions.actionDeleteCircle.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (null != bundle) {
					long circleID = bundle.getLong("circleId");
					if (circle.circleId == circleID) {
						finish();
					}
				}
			} else if (BroadcastActions.actionExitCircle.equals(action)) {
				refreshCircle();
			} else if (BroadcastActions.actionCircleRecommendDownload.equals(action)) {
				refreshCircle();
			} else if (BroadcastActions.actionCircleRecommendDone.equals(action)) {
				refreshCircle();
			} else if (BroadcastActions.actionDownloadCircleHeadImg.equals(action)) {
				updateHeadImage();
			}
		}
	};
	private String headImagePath;
	private byte[] headImageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views, data and receivers are set up only when the app is initialized, and onDestroy
		// uses the same check so it never unregisters a receiver that was not registered.
		if (super.isAppInitialized()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.group_detail);
			initViews();
			initData();
			setupListeners();
			registerReceivers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means server replies reach the
		// handler only while this screen is in the foreground.
		instCallback.registHandler(handler);
		jucore.registInstCallback(instCallback);
		// Unlocks onClick again, since each handled click locks it until the next resume.
		canClick = true;

		// Clears any pending push notification for this circle once it is on screen.
		PushNotifier.getInstance(this).cancelNotification(circleId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (super.isAppInitialized()) {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		}
	}

	private void initViews() {
		photoNameLayout = (RelativeLayout) findViewById(R.id.group_detail_photo_name_relativelayout);
		managerLayout = (RelativeLayout) findViewById(R.id.group_detail_manager_relativelayout);
		notifyLayout = (RelativeLayout) findViewById(R.id.group_detail_notify_relativelayout);
		memberLayout = (RelativeLayout) findViewById(R.id.group_detail_member_rl);
		requestLayout = (RelativeLayout) findViewById(R.id.group_detail_request_rl);
		addLayout = (RelativeLayout) findViewById(R.id.group_detail_add_rl);
		inviteLayout = (RelativeLayout) findViewById(R.id.group_detail_invite_rl);
		memberNumberText = (TextView) findViewById(R.id.group_detail_member_number_textview);
		requestNumberText = (TextView) findViewById(R.id.group_detail_request_number_textview);
		setupQuestionImage = (ImageView) findViewById(R.id.setup_question_imageview);
		nameText = (TextView) findViewById(R.id.group_detail_name_textview);
		headImage = (ImageView) findViewById(R.id.group_detail_head_imageView);
		disbandButton = (Button) findViewById(R.id.group_detail_disband_button);
	}

	/**
	 * The order matters: circle has to be loaded from the store before updatePermissions,
	 * updateHeadImage and refreshCircle read it, and each of these finishes the activity when it
	 * is null.
	 */
	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		instCallback = new MyClientInstCallback(this);
		instCallback.registHandler(handler);
		myUserId = AppDataManager.peekInstance().getCurrentUser().userId;
		circleId = this.getIntent().getLongExtra("circleId", 0);
		loadingDialog = new LoadingDialog(this);
		circleStore = AppDataManager.peekInstance().getFriendIndex();
		circle = circleStore.findById(circleId);
		updatePermissions();
		updateHeadImage();
		refreshCircle();
	}

	private void setupListeners() {

	}

	private void updatePermissions() {
		if (null == circle) {
			finish();
		} else {
			// For example, with memberCount 0, or memberCount 42 and myUserId 7, the photo row is
			// not clickable and the disband button shows. With memberCount equal to myUserId, the
			// manager and request rows and their divider show instead.
			if (circle.memberCount == 0
					|| circle.memberCount != myUserId) {
				// Not the manager.
				photoNameLayout.setClickable(false);
				disbandButton.setVisibility(View.VISIBLE);
			} else {
				managerLayout.setVisibility(View.VISIBLE);
				requestLayout.setVisibility(View.VISIBLE);
				ImageView imageView1 = (ImageView)findViewById(R.id.diver_imageView1);
				imageView1.setVisibility(View.VISIBLE);
			}
			// Any nonzero memberCount hides the setup question image and marks the circle viewed
			// for the current user.
			if (circle.memberCount != 0) {
				setupQuestionImage.setVisibility(View.GONE);

				int userId = AppDataManager.peekInstance().getCurrentUserId();
				GroupManager.markCircleViewed(circleId, userId);
			}
		}
	}

	private void updateHeadImage() {
		if (null == circle) {
			finish();
		} else {
			Bitmap bitmap = circle.getBitmap();
			if (null != bitmap) {
				// The bitmap is rounded with radius 2000 before it is shown; nothing changes when
				// the circle has no bitmap.
				bitmap = BitmapUtil.toRoundedBitmap(bitmap, 2000);
				headImage.setImageBitmap(bitmap);
			}
		}
	}

	private void refreshCircle() {
		// The circle is reloaded from the store on every refresh, so a circle deleted elsewhere
		// finishes the screen here.
		circle = circleStore.findById(circleId);
		if (null == circle) {
			finish();
		} else {
			nameText.setText(circle.circleName);
			refreshMemberCount();
			refreshRequestCount();
		}
	}

	private void refreshMemberCount() {
		if (null == circle) {
			finish();
		} else {
			int count = 0;
			// The member count is looked up by rowId when memberCount is 0 and by circleId in
			// every other case.
			if (circle.memberCount == 0) {
				count = CircleMemberDao.countByCId(circle.rowId,
						GroupDetailActivity.this);
			} else {
				count = CircleMemberDao.countByCId(circle.circleId,
						GroupDetailActivity.this);
			}

			// add 1 to the number displayed
			if (circle.memberCount == 0) {
				count = count + 1;
			} else if (circle.memberCount == myUserId) {
				count += 1;
			} else {
				count += 1;
			}
			memberNumberText.setText(count + "");
		}
	}

	private void refreshRequestCount() {
		if (null == circle) {
			finish();
		} else {
			int count = 0;
			// Unread recommendations are counted only when memberCount equals myUserId, and the
			// badge is hidden when the count is 0.
			if (circle.memberCount == 0) {
				count = 0;
			} else if (circle.memberCount == myUserId) {
				count = GroupRecommendDao.countUnreadRecommends(circle.circleId, GroupDetailActivity.this);
			} else {
				count = 0;
			}

			if (count > 0) {
				requestNumberText.setVisibility(View.VISIBLE);
				requestNumberText.setText(count + "");
			} else {
				requestNumberText.setVisibility(View.GONE);
			}
		}
	}

	private void registerReceivers() {
		final IntentFilter filterDelete = new IntentFilter(BroadcastActions.actionDeleteCircle);
		final IntentFilter filterExit = new IntentFilter(BroadcastActions.actionExitCircle);
		final IntentFilter filterDownload = new IntentFilter(BroadcastActions.actionCircleRecommendDownload);
		final IntentFilter filterDone = new IntentFilter(BroadcastActions.actionCircleRecommendDone);
		final IntentFilter filterHead = new IntentFilter(BroadcastActions.actionDownloadCircleHeadImg);
		// The same receiver is registered once per filter; the single unregisterReceiver call in
		// onDestroy removes all five registrations.
		registerReceiver(receiver, filterDelete);
		registerReceiver(receiver, filterExit);
		registerReceiver(receiver, filterDownload);
		registerReceiver(receiver, filterDone);
		registerReceiver(receiver, filterHead);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored, so for example backing out of the disband confirmation
		// sends nothing to the server.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case requestDisband:
				// The loading dialog stays up until the handler receives the server reply for
				// QuitGroup.
				showLoading();
				clientInstance.QuitGroup(0L, 0, circle.circleId);
				break;
			case requestMembers:
				refreshMemberCount();
				break;
			case requestEdit:
				updatePermissions();
				refreshCircle();
				break;
			// The store reference and the circle are fetched again; if the circle is gone, the
			// screen closes through onBackPressed so setResultName still runs.
			case requestManager:
				// Refresh name and image.
				circleStore = AppDataManager.peekInstance()
						.getFriendIndex();
				circle = circleStore.findById(circleId);
				if (null != circle) {
					nameText.setText(circle.circleName);
					updateHeadImage();
				} else {
					onBackPressed();
				}
				break;
			case requestApplications:
				refreshRequestCount();
				break;
			default:
				break;
			}
		}
	}

	private boolean canClick = true;

	@Override
	public void onClick(View v) {
		// After one click is handled, canClick stays false until onResume, which blocks double
		// taps that could open two screens.
		if (canClick) {
			canClick = false;
			switch (v.getId()) {
			case R.id.group_detail_back_button:
				onBackPressed();
				break;
			case R.id.group_detail_chat_button:
				// A circleTypeCode of 1 has its stored count reset and the in-memory copy set to 0
				// before the chat opens.
				if (circle.circleTypeCode == 1){
					CircleDao.resetCircleCount(circle.circleId,this);
					circle.circleTypeCode = 0;
				}

				String fromString = getIntent().getStringExtra("from");
				// When this screen was opened from a chat, going back returns to that chat instead
				// of opening a new chat screen.
				if (!StringUtil.isEmpty(fromString) && fromString.equals("chat")){
					onBackPressed();
					finish();
				}else{
					openChat(circle);
				}
				break;
			case R.id.group_detail_manager_relativelayout:
				Intent manager = new Intent(GroupDetailActivity.this,
						GroupManagerActivity.class);
				manager.putExtra("circleId", circle.circleId);
				startActivityForResult(manager, requestManager);
				playTransition();
				break;
			case R.id.group_detail_notify_relativelayout:
				Intent detailIntent = new Intent(GroupDetailActivity.this,CircleNotifyActivity.class);
				detailIntent.putExtra("CID", circleId);
				startActivity(detailIntent);
				playTransition();
				break;
			case R.id.group_detail_member_rl:
				Intent member = new Intent(GroupDetailActivity.this,
						GroupAddDeleteMemberActivity.class);
				member.putExtra("circleId", circle.circleId);
				startActivityForResult(member, requestMembers);
				playTransition();
				break;
			case R.id.group_detail_request_rl:
				Intent join = new Intent(GroupDetailActivity.this,
						GroupRequestActivity.class);
				join.putExtra("circleID", circle.circleId);
				startActivityForResult(join, requestApplications);
				playTransition();
				break;
			case R.id.group_detail_add_rl:
			case R.id.group_detail_add_icon:
				// When myUserId matches memberCount the add-member screen opens and its result
				// refreshes the count. Otherwise the recommend screen opens, and no result is
				// expected from it.
				if (myUserId == circle.memberCount) {
					Intent intent = new Intent(GroupDetailActivity.this,
							GroupAddMemberActivity.class);
					intent.putExtra("circleId", circle.circleId);
					startActivityForResult(intent, requestMembers);
					playTransition();
				} else {
					Intent intent = new Intent(GroupDetailActivity.this,
							GroupAddRecommendActivity.class);
					intent.putExtra("circleId", circle.circleId);
					startActivity(intent);
					playTransition();
				}
				break;
			case R.id.group_detail_invite_rl:
				Intent invite = new Intent(GroupDetailActivity.this,SMSInviteFriendActivity.class);
				invite.putExtra("share_circle", circleId);
				startActivity(invite);
				playTransition();
				break;
			case R.id.group_detail_disband_button:
				// Opens the confirmation screen with type 2; a RESULT_OK answer reaches
				// onActivityResult as requestDisband and calls QuitGroup.
				if (circle.memberCount != myUserId) {
					Intent intent = new Intent();
					intent.putExtra("type", 2);
					intent.setClass(GroupDetailActivity.this,GroupDeleteAcitivity.class);
					startActivityForResult(intent, requestDisband);
					playTransition();
				}
				break;
			default:
				break;
			}
		}
	}

	private void openChat(Circle circle) {
		// The current user's id is read again here and sent as "groupOwnerId"; the detail screen
		// finishes right after the chat screen starts.
		long myUserId = AppDataManager.peekInstance().getCurrentUser().userId;
		Intent intent = new Intent(GroupDetailActivity.this,
				ChatListViewActivity.class);
		intent.putExtra("from", false);// come from group detail
		intent.putExtra("groupType", 3);
		intent.putExtra("groupId", "" + circle.circleId);
		intent.putExtra("groupName", circle.circleName);
		intent.putExtra("groupOwnerId", myUserId);
		startActivityForResult(intent, 0);
		finish();
	}

	private void playTransition() {
		// overridePendingTransition exists only from API level 5 on, so older platforms skip the
		// zoom animation.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT) {
			new Object() {
				public void overrideTransition(Activity a, int enter, int exit) {
					if (null != a) {
						a.overridePendingTransition(enter, exit);
					} else {
						GroupDetailActivity.this.overridePendingTransition(enter, exit);
					}
				}
			}.overrideTransition(this, R.anim.zoomin, R.anim.zoomout);
		}
	}

	@Override
	public void onBackPressed() {
		// The name result has to be set before super.onBackPressed finishes the activity, or the
		// caller would not receive it.
		setResultName();
		super.onBackPressed();
	}

	private void setResultName(){
		// A result is set only when the circle exists and has a non-empty name; otherwise the
		// activity's existing result is left as it is.
		if (circle != null && circle.circleName != null && !StringUtil.isEmpty(circle.circleName )){
			Intent intent3 = new Intent();
			intent3.putExtra("circleName", circle.circleName);
			setResult(RESULT_OK,intent3);
		}
	}



	private void showLoading() {
		// The dialog is shown or dismissed only while the activity is not finishing, and only when
		// it is not already in the wanted state.
		if (null != loadingDialog && !loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.show();
		}
	}

	private void hideLoading() {
		if (null != loadingDialog && loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	private void showTimeoutDialog() {
		// Skipped when the activity is finishing, since a dialog cannot be shown on a closing
		// window.
		if (!this.isFinishing()) {
			MessageDialog dialog = new MessageDialog(GroupDetailActivity.this);
			dialog.setTitle(R.string.timeout_title);
			dialog.setMessage(R.string.timeout_content);
			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		}
	}
}
