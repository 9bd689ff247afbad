/*
 * Shows one group's head image and name and lets the user replace or clear the image, rename the
 * group or disband it, each by starting another screen for a result. onClick starts those screens
 * with request codes, and onActivityResult routes each result by its code. The image path chains
 * picker, then camera or gallery, then crop, then upload, and the fields photoPath and
 * headImageBytes carry state from one step to the next and on to the server reply. Server replies
 * arrive as Messages on handler. The handler is registered with the client callback, which is
 * attached to Jucore in onResume and detached in onPause. The handler deletes the group locally,
 * saves the new image, or clears the loading dialog on a timeout.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.DetailImageView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupManagerActivity extends BaseActivity implements
		View.OnClickListener {
	private DetailImageView headImageView;
	private TextView nameTextView;
	private LoadingDialog loadingDialog;
	/**
	 * Looked up in the friend index by circleId. It is read again after a rename so the cached
	 * name is current.
	 */
	private Circle circle;
	private long currentUserId;
	private long circleId;
	/**
	 * Cropped image bytes kept until the server answers, so they are written to local storage only
	 * when the update reply reports errCode 0.
	 */
	private byte[] headImageBytes;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private MyClientInstCallback clientCallback;
	private AppDataManager userSession;
	private String TAG = "GroupManagerActivity";
	/**
	 * Request codes for disband and rename. They must stay distinct from the photo-flow codes
	 * declared further down, because onActivityResult switches on all of them together.
	 */
	private final int requestDisband = 0;
	private final int requestGroupName = 3;
	private final int reservedCode = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_group_manager);

		bindViews();
		initData();
		initListeners();
	}

	private void bindViews() {
		headImageView = (DetailImageView) findViewById(R.id.group_manager_head_imageView);
		nameTextView = (TextView) findViewById(R.id.group_manager_name_detail_tv);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(handler);
		userSession = AppDataManager.peekInstance();
		currentUserId = userSession.getOrCreateUserSettings().userId;
		// If the extra is missing, the id is 0. showCircleInfo dereferences the looked-up circle,
		// so callers must pass the id of a circle that is present in the friend index.
		circleId = getIntent().getLongExtra("circleId", 0);
		circle = userSession.getFriendIndex().findById(circleId);
		showCircleInfo(circle);
	}

	private void showCircleInfo(Circle circle) {
		showHeadImage(headImageView, circle);
		nameTextView.setText(circle.circleName);
	}

	private void showHeadImage(DetailImageView imageView, Circle circle) {
		try {
			Bitmap bitmap = circle.getBitmap();
			if (bitmap != null) {
				// Any failure while reading or rounding the bitmap is only printed, and the view
				// keeps whatever image it already showed.
				Bitmap roundBitmap = BitmapUtil.toRoundedBitmap(bitmap, 2000);
				imageView.setImageBitmap(roundBitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initListeners() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is registered again on every resume, before the callback is attached to
		// Jucore, so replies after a pause still reach this screen's handler.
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
	}

	@Override
	public void onBackPressed() {
		// The result is always RESULT_OK, including when the handler calls this after a group was
		// deleted, so the caller can refresh its state.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.group_manager_photo_relativelayout:
			Intent photoIntent = new Intent(this, AddPortraitActivity.class);
			photoIntent.putExtra("from", TAG);
			startActivityForResult(photoIntent, requestPhotoPick);
			// The custom zoom animation is applied only on API levels above DONUT.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				new PendingTransition().overrideTransition(this,
						R.anim.zoomin, R.anim.zoomout);
			}
			break;
		case R.id.group_manager_name_relativelayout:
			Intent groupName = new Intent(this,GroupNameEditActivity.class);
			groupName.putExtra("circleId", circle.circleId);
			startActivityForResult(groupName,requestGroupName);
			break;
		case R.id.group_manager_back_button:
			onBackPressed();
			break;
		case R.id.group_manager_head_imageView:
			Intent intent = new Intent(this, AddPortraitActivity.class);
			intent.putExtra("from", TAG);
			startActivityForResult(intent, requestPhotoPick);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				new PendingTransition().overrideTransition(this,
						R.anim.zoomin, R.anim.zoomout);
			}
			break;
		case R.id.group_detail_disband_button:
			Intent disIntent = new Intent();
			// The delete screen receives type 1 and answers under requestDisband. Only RESULT_OK
			// there triggers the server delete.
			disIntent.putExtra("type",1);
			disIntent.setClass(this, GroupDeleteAcitivity.class);
			startActivityForResult(disIntent, requestDisband);
			break;
		default:
			break;
		}
	}

	private void showProgress() {
		// Checks whether the dialog is already showing and whether the activity is finishing, so
		// repeated calls cannot stack dialogs or show one on a closing window.
		if (loadingDialog != null && !loadingDialog.isShowing()
				&& !this.isFinishing()) {
			loadingDialog.show();
		}
	}

	private void hideProgress() {
		if (loadingDialog != null && loadingDialog.isShowing()
				&& !this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Request codes for the image chain. The picker (102) leads to the camera (104) or the gallery
	 * (105), and both lead to the crop screen (106).
	 */
	private final int requestPhotoPick = 102;
	private final int requestCropFromFile = 103;
	private final int requestTakePhoto = 104;
	private final int requestChoosePhoto = 105;
	private final int requestCropPicture = 106;

	/**
	 * Holds the camera target or the gallery file path. It is replaced with a fresh path when the
	 * crop returns, and handler case 35 saves the new image under that fresh path.
	 */
	private String photoPath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestDisband:
			if (resultCode == RESULT_OK) {
				// Sends DeleteGroup with a new cookie and tag. The progress dialog stays up until
				// handler case 10, 16 or 23 hides it.
				showProgress();
				clientInstance.DeleteGroup(
						CmdCookieAndTag.getIncCmdCookie(),
						CmdCookieAndTag.getIncCmdTag(),circleId);
			}
			break;
		case requestGroupName:
			if (resultCode == RESULT_OK) {
				circle = userSession.getFriendIndex().findById(circleId);
				nameTextView.setText(circle.circleName);
			}
			break;
		case requestPhotoPick:
			if (resultCode == RESULT_OK) {
				// The picker returns one of three action strings in "result". Any other value is
				// ignored.
				String which = data.getStringExtra("result");
				if ("takePhoto".equals(which)) {
					// Background locking is turned off while the external camera or gallery is in
					// front. It is turned back on when that app returns, whatever its resultCode.
					ScreenLockouter.lockInBackground = false;
					photoPath = AvatarFiles.createPhotoPath();
					AvatarFiles.startCamera(this, photoPath,
							requestTakePhoto);
				} else if ("choosePhoto".equals(which)) {
					ScreenLockouter.lockInBackground = false;
					AvatarFiles.startGallery(this, requestChoosePhoto);
				} else if ("deletePhoto".equals(which)) {
					// Deleting only resets the local fields and shows the default drawable. No
					// request is sent to the server.
					headImageBytes = null;
					photoPath = "";
					headImageView.setImageResource(R.drawable.circle);
					if (headImageBytes != null) {
						showProgress();
					}
				}
			}
			break;
		case requestCropFromFile:
			if (resultCode == RESULT_OK) {
				Uri sourceUri = Uri.fromFile(new File(photoPath));
				// The crop started here reports back under requestTakePhoto, so its result is
				// handled by the camera branch below.
				AvatarFiles.startCrop(this, sourceUri,
						requestTakePhoto);
			}
			break;
		case requestTakePhoto:
			ScreenLockouter.lockInBackground = true;
			if (resultCode == RESULT_OK) {
				// Removes any duplicate gallery entry of the new camera photo before that photo is
				// sent to the crop screen.
				PhotoUtil.deleteDuplicateGalleryImages(this, photoPath);
				Intent intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", photoPath);
				intent.putExtra("come", TAG);
				startActivityForResult(intent, requestCropPicture);
			}
			break;
		case requestChoosePhoto:
			ScreenLockouter.lockInBackground = true;
			// Gallery results are used only when they carry a data Uri. The Uri is resolved to a
			// file path because the crop screen takes a path.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = AvatarFiles.getPathFromUri(this, data.getData());
				photoPath = path;
				Intent intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", path);
				intent.putExtra("come", TAG);
				startActivityForResult(intent, requestCropPicture);
			}
			break;
		case requestCropPicture:
			if (resultCode == RESULT_OK) {
				// A new path is created so the saved head image does not overwrite the camera or
				// gallery source file.
				photoPath = AvatarFiles.createPhotoPath();
				// The crop screen returns the image as a byte array. If that array is missing,
				// nothing is uploaded and no dialog is shown.
				headImageBytes = data.getByteArrayExtra("bitmap");
				if (headImageBytes != null) {
					try {
						showProgress();
						uploadGroupHeadImage(headImageBytes, clientInstance);
					} catch (Throwable e) {
						Logger.logThrowable(e);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Encodes the bytes as Base64 with NO_WRAP, giving one line with no newlines; for example, 3
	 * bytes become 4 characters. The encoded string is sent with cookie and tag 0. The reply comes
	 * back as handler case 35.
	 */
	private void uploadGroupHeadImage(byte[] headImageBytes,
			IClientInstanceBase clientInstance) {
		if (headImageBytes != null && clientInstance != null) {
			Logger.info(TAG, " clientInstance.UpdateGroupHeadImg(0, 0, base64_imgStr,circleid);" + circle.circleId);
			// create base64 string
			CharSequence base64_imgStr = Base64.encodeToString(headImageBytes,
					Base64.NO_WRAP);
			// upload group head image
			clientInstance.UpdateGroupHeadImg(0, 0, base64_imgStr.toString(), circle.circleId);
		} else {
			Logger.info(TAG, " updateCircleHeadImgToServer");
			FileLogger.log("need not to update CircleHeadImg");
		}
	}

	private void showTimeoutDialog() {
		// The dialog is skipped when the activity is already finishing, because a dialog cannot be
		// shown on a closing window.
		if (!isFinishing()) {
			MessageDialog md = new MessageDialog(this);
			md.setTitle(R.string.timeout_title);
			md.setMessage(R.string.timeout_content);
			md.setSinglePositiveButton(R.string.ok, null);
			md.show();
		}
	}

	// Runs the pending transition on the given activity, or on this one if none is given.
	private class PendingTransition {
		public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
			if (activity != null) {
				activity.overridePendingTransition(enterAnim, exitAnim);
			} else {
				GroupManagerActivity.this.overridePendingTransition(enterAnim, exitAnim);
			}
		}
	}

	/**
	 * Runs on the main thread for messages posted by the client callback. The what codes are 10
	 * for deleted, 35 for image updated, 16 for timeout, and 23.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: // group deleted
				Bundle bundle = msg.getData();
				// Deletions of other groups are ignored, so the dialog stays up and the screen
				// stays open.
				if (bundle.getLong("circleId") == circle.circleId) {
					if (circle.memberCount == 0 || circle.memberCount != currentUserId) {
						ArrayList<CircleMessage> newMessages = GroupRecommendDao
								.listGroupRecommends(circle.circleId,
										GroupManagerActivity.this);
						if (newMessages != null && !newMessages.isEmpty()) {
							// Each stored recommendation for this group is marked as deleted and
							// its photo is removed. After the loop, all recommendation rows for
							// the group are deleted.
							for (CircleMessage temp:newMessages) {
								temp.status = CircleMessage.STATUS_CIRCLE_DELETED;
								GroupRecommendDao.updateGroupRecommend(temp, GroupManagerActivity.this);
								PhotoTableOperation.deletePhoto(temp.photoId,GroupManagerActivity.this);
							}
						}
						GroupRecommendDao.deleteGroupRecommends(circle.circleId,GroupManagerActivity.this);
					}
					hideProgress();
					// The circle is removed from the friend index before leaving, so the calling
					// screen no longer finds it.
					userSession.getFriendIndex().deleteFriend(circle);
					onBackPressed();
				}
				break;
			case 35: // group head image updated
				UpdateProfileResponse response = (UpdateProfileResponse) msg
						.getData().getSerializable("updateHeadImgResponse");
				if (response != null) {
					// The local photo is replaced only on success and only when both bytes and a
					// path are present. The old photo file is deleted first, then the new one is
					// saved and redrawn, and listeners are told the head changed.
					if (response.errCode == 0 && headImageBytes != null && !StringUtil.isEmpty(photoPath)) {
						PrivateNumberUtils.deleteFile(circle.photoPath);
						circle.savePhoto(headImageBytes,photoPath,GroupManagerActivity.this);
						showHeadImage(headImageView,circle);
						GroupManager.notifyCircleHeadChanged(circle.circleId);
					}
				}
				hideProgress();
				break;
			case 16: // response timeout
				hideProgress();
				showTimeoutDialog();
				break;
			// This code only hides the progress dialog.
			case 23:
				hideProgress();
				break;
			default:
				break;
			}
		};
	};

}
