/*
 * Shows and edits the signed-in user's own profile: avatar, nickname, ID, email binding, premium
 * entry and password rows, each opening its own screen. Avatar changes form a request-code chain.
 * The picker returns to 2, the camera or crop result to 4, the gallery to 5, and the crop screen's
 * bytes to 6, which are then uploaded. Server replies come back asynchronously to messageHandler,
 * which onResume registers with the client-instance callback. On success the photo is saved
 * locally, the profile is pushed to the server and an update broadcast is sent. headBitmap,
 * headImageBytes and the static photoPath carry the avatar state across these asynchronous steps.
 */
package ws.cysano.im.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.guide_page_new.GuidePageNewPrivateNumberActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class MyProfileEditActivity extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener {

	private TextView userNameHintTextView;
	private TextView titleTextView;
	private TextView headTextView;
	private ImageView headImage;
	private TextView userNameTextView;
	private TextView mobileTipTextView;
	
	private TextView privateNumberTextView;
	private Button backButton;
	private Button rightButton;
	private LoadingDialog progressDialog;

	/**
	 * Action chosen in the avatar picker: "takePhoto", "choosePhoto" or "deletePhoto".
	 */
	private String resultKey;
	/**
	 * Number chosen for deletion; showDeleteDialog stores it here because DeleteListener reads it
	 * later.
	 */
	public String callee;

	/**
	 * Being static, it outlives a recreated instance of this activity in the same process. The
	 * camera output path set before launch is therefore still known when the result arrives.
	 */
	private static String photoPath;

	private Bitmap headBitmap;
	/**
	 * Cropped avatar bytes awaiting upload. After a successful server reply they are saved locally
	 * with photoPath; null means no new image.
	 */
	private byte[] headImageBytes;

	private Jucore jucore;
	private AppDataManager accountManager;
	private UserProfile userProfile;

	private MenuListDialog deleteDialog;

	private IClientInstance clientInstance;

	private String[] genders;

	private MyClientInstCallback clientInstCallback;

	/**
	 * Rows for the long-click handler; onLongClick looks them up by the index stored in each
	 * view's tag.
	 */
	private List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();

	/**
	 * Region read at start-up; saveProfileChanges compares its phone code with the stored one.
	 */
	private Country contactInfo;

	/**
	 * Set after a delete so the picker is not told a current photo exists even while headBitmap is
	 * stale; cleared when a new crop is accepted.
	 */
	private boolean photoDeleted = false;

	// UI components
	private RelativeLayout addPhotoLayout;
	private RelativeLayout kexinIdLayout;
	private RelativeLayout userNameLayout;
	private TextView kexinIdTextView;

	private TextView advancedTextView;
	private RelativeLayout advancedLayout;

	private RelativeLayout emailLayout;
	private ImageView emailImageView;
	private TextView emailValueTextView;
	private ImageView emailUnbindImageView;

	private RelativeLayout changePwdLayout;
	private RelativeLayout createDecoyLayout;
	/**
	 * Read from the hasSuperPassword setting; gates both the email row's display and its click
	 * action.
	 */
	private boolean linkEmailEnabled;
	private String email;
	private TextView privateTextView;

	/**
	 * Dispatches the results of the avatar chain and of the email-binding screen. Code 2 holds the
	 * picker choice, 3 the camera via its own crop step, 4 the camera or crop output, 5 the
	 * gallery, 6 the crop screen, 7 a private-number prompt and 8 the email link screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				resultKey = data.getStringExtra("result");
				if ("takePhoto".equals(resultKey)) {
					// The lock flag is cleared before leaving for the camera or gallery, and cases
					// 4 and 5 set it back on return whatever the result code. If no camera
					// activity exists, the exception is only printed and the flag stays false.
					ScreenLockouter.lockInBackground = false;
					photoPath = AvatarFiles.createPhotoPath();
					try {
						// Camera output goes to the new photoPath, and its result returns under
						// code 4.
						AvatarFiles.startCamera(this, photoPath, 4);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else if ("choosePhoto".equals(resultKey)) {
					ScreenLockouter.lockInBackground = false;
					AvatarFiles.startGallery(this, 5);
				} else if ("deletePhoto".equals(resultKey)) {
					// Drops the current image so saveProfileChanges sees no bitmap and
					// uploadHeadImage takes its delete branch.
					headImageBytes = null;
					photoPath = null;

					if (headBitmap != null && !headBitmap.isRecycled()) {
						headBitmap.recycle();
						headBitmap = null;
					}
					headImage
							.setImageResource(R.drawable.contact_friend_bg);
					photoDeleted = true;

					// After the reset above, this reports a change only if the profile still had a
					// photoId (or the name or region differ). headImageBytes is always null here,
					// so with no change nothing is sent.
					boolean save = saveProfileChanges();
					if (!save && headImageBytes == null) {
						break;
					}
					progressDialog.show();
					uploadHeadImage();
				}
			}

			break;

		case 3:
			if (resultCode == RESULT_OK) {
				// Crop is started with request code 4, so its result is handled by case 4 below,
				// not here.
				AvatarFiles.startCrop(this, Uri.fromFile(new File(photoPath)), 4);
			}
			break;

		case 4:
			ScreenLockouter.lockInBackground = true;
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, CropPictureActivity.class);
				intent.putExtra("headPath", photoPath);
				intent.putExtra("come", "MyProfileEditActivity");
				// Removes gallery copies of the captured file before the crop screen reads it.
				PhotoUtil.deleteDuplicateGalleryImages(this, photoPath);
				startActivityForResult(intent, 6);
			}
			break;

		case 5:
			ScreenLockouter.lockInBackground = true;
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Uri uri = data.getData();
				// The gallery URI is resolved to a file path because the crop screen takes a path
				// extra, not a URI.
				photoPath = AvatarFiles.getPathFromUri(this, uri);

				Intent cropIntent = new Intent(this, CropPictureActivity.class);
				cropIntent.putExtra("headPath", photoPath);
				cropIntent.putExtra("come", "MyProfileEditActivity");
				startActivityForResult(cropIntent, 6);
			}
			break;

		case 6:
			if (resultCode == Activity.RESULT_OK) {
				photoDeleted = false;
				// A fresh path is taken so the cropped bytes are later saved to a new file rather
				// than over the camera or gallery source.
				photoPath = AvatarFiles.createPhotoPath();

				headImageBytes = data.getByteArrayExtra("bitmap");
				if (headImageBytes != null) {
					try {
						// If decoding fails, headBitmap is null, nothing is shown, and
						// uploadHeadImage then takes its delete branch instead of uploading.
						headBitmap = BitmapFactory.decodeByteArray(
								headImageBytes, 0, headImageBytes.length);
						if (headBitmap != null) {
							// The 2000 argument is passed through to the rounding helper as given.
							headImage.setImageBitmap(BitmapUtil
									.toRoundedBitmap(headBitmap, 2000));
						}

						progressDialog.show();
						uploadHeadImage();
					} catch (Throwable t) {
						Logger.logException(t);
					}
				}
			}
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this,
						PrivatePhoneNumberManagerActivity.class));
			}
			break;
		case 8:
			if(resultCode == RESULT_OK){
				// Forwards the email link screen's result to this activity's caller and closes; a
				// cancelled result leaves the screen open.
				setResult(RESULT_OK, data);
				finish();
			}else{
				return;
			}
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_profile_edit1);
		// Views must exist before initData, which writes into them.
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads the profile so a nickname edited in MyProfileEditItemActivity shows on return.
		refreshProfile();

		hideMenuItems();

		// The handler is attached to the callback before the callback is registered, so replies to
		// uploads started from this screen have a target.
		clientInstCallback.registHandler(messageHandler);
		jucore.registInstCallback(clientInstCallback);
	}

	/**
	 * Shows the nickname and ensures gender holds a number string, defaulting to "0". A
	 * non-numeric stored gender makes Integer.valueOf throw NumberFormatException.
	 */
	public void refreshProfile() {
		userNameTextView.setText(userProfile.nickName);
		if (userProfile.gender == null) {
			userProfile.gender = String.valueOf(0);
		} else {
			// the stored gender is only parsed, not shown
			Integer.valueOf(userProfile.gender).intValue();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Falls back to the placeholder drawable when no stored photo loads.
	 */
	private void loadHeadImage() {
		headBitmap = userProfile.loadPhoto();
		if (headBitmap != null) {
			headImage.setImageBitmap(BitmapUtil.toRoundedBitmap(headBitmap,
					2000));
		} else {
			headImage.setImageResource(R.drawable.contact_friend_bg);
		}
	}

	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientInstCallback = new MyClientInstCallback(this);

		accountManager = AppDataManager.getInstance(this);
		userProfile = accountManager.getOrCreateUserSettings();
		genders = getResources().getStringArray(R.array.gender);

		loadHeadImage();
		refreshProfile();

		// A zero ID means none is assigned, and the raw userId is shown unformatted instead.
		if (0 != userProfile.kexinId) {
			kexinIdTextView.setText(getResources().getString(
					R.string.cysano_id, String.valueOf(userProfile.kexinId)));
		} else {
			kexinIdTextView.setText("" + userProfile.userId);
		}

		contactInfo = accountManager.getOrCreateUserSettings().getRegion(this);

		updateAdvancedText();

		// Both values are read once here, so changes made elsewhere appear only after the activity
		// is recreated.
		linkEmailEnabled = SettingDao.getBooleanSetting(
				PreferenceKeys.hasSuperPasswordKey, this);
		email = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
		updateEmailRow();
	}

	private void initViews() {
		headTextView = (TextView) findViewById(R.id.tv_head);

		backButton = (Button) findViewById(R.id.top_back_btn);
		rightButton = (Button) findViewById(R.id.top_right_btn);
		rightButton.setVisibility(View.GONE);

		titleTextView = (TextView) findViewById(R.id.top_title);
		mobileTipTextView = (TextView) findViewById(R.id.my_profile_edit_mobile_edittext_tip);
		privateTextView = (TextView) findViewById(R.id.tv_private);

		headImage = (ImageView) findViewById(R.id.my_profile_edit_add_photo_img);
		userNameHintTextView = (TextView)  findViewById(R.id.tv_user_name_hint);

		userNameTextView = (TextView) findViewById(R.id.tv_user_name);

		privateNumberTextView = (TextView) findViewById(R.id.tv_private);
		userNameLayout = (RelativeLayout) findViewById(R.id.rl_uer_name_main);
		userNameLayout.setOnClickListener(this);

		titleTextView.setText(getString(R.string.Key_5264_my_profile));

		kexinIdTextView = (TextView) findViewById(R.id.my_profile_edit_kexin_id_textview);
		addPhotoLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_add_photo_relativelayout);
		addPhotoLayout.setOnClickListener(this);

		kexinIdLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_kexin_id_RelativeLayout);
		kexinIdLayout.setOnClickListener(this);

		// The head image shares the add-photo layout's handler, so tapping either opens the
		// picker.
		backButton.setOnClickListener(this);
		headImage.setOnClickListener(this);
		backButton.setOnClickListener(this);

		progressDialog = new LoadingDialog(this);

		advancedTextView = (TextView) findViewById(R.id.my_profile_advanced_textview);
		advancedLayout = (RelativeLayout) findViewById(R.id.my_profile_advanced_relativelayout);
		advancedLayout.setOnClickListener(this);

		emailLayout = (RelativeLayout) findViewById(R.id.my_profile_email_relativelayout);
		emailLayout.setOnClickListener(this);
		emailImageView = (ImageView) findViewById(R.id.my_profile_email_imageview);
		emailValueTextView = (TextView) findViewById(R.id.my_profile_email_value_textview);
		emailUnbindImageView = (ImageView) findViewById(R.id.my_profile_email_unbind_imageview);

		changePwdLayout = (RelativeLayout) findViewById(R.id.my_profile_change_pwd_relativelayout);
		changePwdLayout.setOnClickListener(this);
		createDecoyLayout = (RelativeLayout) findViewById(R.id.my_profile_create_decoy_relativelayout);
		createDecoyLayout.setOnClickListener(this);
	}

	/**
	 * Reports whether newValue differs from oriValue, treating a null original and an empty new
	 * value as equal. For example, (null, "") gives false, (null, "Ann") true, ("Ann", "Ann")
	 * false, and ("", null) true.
	 */
	private boolean isChanged(String oriValue, String newValue) {
		if (oriValue == null) {
			if (newValue == null || newValue.length() == 0) {
				return false;
			}
		} else {
			if (oriValue.equals(newValue)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies the trimmed name and the region into userProfile when they differ, and clears photoId
	 * when no bitmap is held. Returns whether anything changed, but neither saves nor uploads.
	 */
	private boolean saveProfileChanges() {
		boolean hasChanged = false;
		if (isChanged(userProfile.nickName, userNameTextView.getText().toString().trim())) {
			userProfile.nickName= userNameTextView.getText().toString().trim();
			hasChanged = true;
		}

		if (contactInfo != null) {
			if (isChanged(userProfile.getRegion(this).phoneCode,
					contactInfo.phoneCode)) {
				userProfile.setRegion(contactInfo);
				hasChanged = true;
			}
		}

		if (headBitmap == null && userProfile.photoId != null) {
			userProfile.photoId = null;
			hasChanged = true;
		}

		return hasChanged;
	}

	/**
	 * Sets this activity's result to carry the head photoId and nickname extras for the caller.
	 */
	private void returnResult() {
		Intent returnIntent = new Intent(this, FriendActivity.class);
		returnIntent.putExtra("head", userProfile.photoId);
		returnIntent.putExtra("name", userProfile.nickName);
		setResult(RESULT_OK, returnIntent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Clicks the guard reports as too fast (threshold argument 1000) are ignored, so a double
		// tap cannot open a screen twice.
		if(DoubleClickGuard.isFastClickWithin(1000)){
			return;
		}
		switch (v.getId()) {
		case R.id.top_back_rl:
		case R.id.top_back_btn:
			finish();

			break;
		case R.id.my_profile_edit_add_photo_img:
		case R.id.my_profile_edit_add_photo_relativelayout:
			Intent addPortraiIntent = new Intent(MyProfileEditActivity.this,
					AddPortraitActivity.class);
			// The "getDrawable" extra tells the picker a current photo exists, which is how it can
			// offer deletion.
			if (headBitmap != null && !photoDeleted) {
				addPortraiIntent.putExtra("getDrawable", "getDrawable");
			}
			addPortraiIntent.putExtra("from", "MyProfileEditActivity");
			startActivityForResult(addPortraiIntent, 2);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				// overridePendingTransition only takes effect right after startActivity, so it is
				// applied immediately after the launch above to zoom the picker in.
				new Object() {
					public void overrideTransition(Activity activity,
							int enterAnim, int exitAnim) {
						if (activity != null) {
							activity.overridePendingTransition(enterAnim,
									exitAnim);
						} else {
							overridePendingTransition(enterAnim, exitAnim);
						}
					}
				}.overrideTransition(MyProfileEditActivity.this,
						R.anim.zoomin, R.anim.zoomout);
			}
			break;

		case R.id.rl_uer_name_main:
			Intent intent = new Intent(this, MyProfileEditItemActivity.class);
			intent.putExtra("from", 1);
			startActivity(intent);
			break;
		case R.id.my_profile_edit_kexin_id_RelativeLayout:
			Intent idInfoIntent = new Intent(this, ShareCysaNoActivity.class);
			idInfoIntent.putExtra("kexinID", userProfile.kexinId);
			startActivity(idInfoIntent);
			break;
		case R.id.rl_private_number_main:
			//必须在IDLE状态
			if (!GiftPhoneNumberManager.getInstance().isIdle()) {
				Logger.logInfo("MyProfileEditActivity", "can not enter PrivateNumber");
				Toast.makeText(this, getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
				return;
			}
			
			//检查码池如果为空 则跳转 获取码池Guide
			if(!GuideManager.hasPhoneNumbers() && !SettingDao.getBooleanSetting(GuideKeys.newPrivateNumberOnce, this)){
				Intent guideIntent = new Intent(this,GuidePageNewPrivateNumberActivity.class);
				startActivity(guideIntent);
				return;
			}
			
			// Only when the user has no active number is the refill check consulted; if it blocks,
			// the click does nothing further.
			if (!PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))) {
	        	if (PrivateNumberUtils.shouldBlockRefill(MyProfileEditActivity.this)) {
	        		return;
	        	}
	        }
			
			AnalyticsReporter.sendEvent(this, "Private Number", "点击私密号码行事件(profile)", null, 0);
			// The manager screen reads this shared key to know it was entered from the profile.
			GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
			Intent privateIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
			startActivity(privateIntent);
			break;
			
		case R.id.my_profile_advanced_relativelayout:
			Intent intent2;
			if (!AppPackageUtil.isVaultApp(this)) {
				intent2 = new Intent(this, AdvancedVersionActivity.class);
			} else {
				intent2 = new Intent(this, VaultAdvancedVersionActivity.class);
			}
			
			startActivity(intent2);
			break;
		case R.id.my_profile_email_relativelayout:
			// Opens the email link screen only when linking is enabled, the super password is on
			// and no email is bound. Its result arrives under code 8.
			if (linkEmailEnabled && SuperPassword.isSuperPasswordEnabled() &&
					StringUtil.isEmpty(email)) {
				Intent intent3 = new Intent(this, GuidePageLinkEmailActivity.class);
				startActivityForResult(intent3, 8);
			}
			break;
		case R.id.my_profile_change_pwd_relativelayout:
			Intent intent4 = new Intent();
			intent4.setClass(this, PasswordActivity.class);
			startActivity(intent4);
			break;
		case R.id.my_profile_create_decoy_relativelayout:
			Intent intent5 = new Intent();
			intent5.setClass(this, NewPasswordActivity.class);
			startActivity(intent5);
			break;
		default:
			break;
		}
	}

	/**
	 * Persists userProfile through the account manager and the database, then clears the file
	 * cache.
	 */
	private void saveLocalProfile() {
		accountManager.setUserSettings(userProfile);

		userProfile.existsInDatabase(this);
		FileUtil.clearCache(this);
	}

	/**
	 * Sends the whole profile; the reply arrives as message 14.
	 */
	private void updateProfileToServer() {
		Logger.logDebug("MyProfileEditActivity", "updateMyProfileToServer");

		UserProfileInfo userProfileInfo = userProfile.toUserProfileInfo();
		clientInstance.UpdateMyProfile(0, 0, userProfileInfo);
	}

	/**
	 * Message requests
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				UpdateProfileResponse response = (UpdateProfileResponse) msg
						.getData().getSerializable("updateHeadImgResponse");
				// A missing or failed upload reply leaves the progress dialog showing; only 14 or
				// 22 dismiss it.
				if (response == null || response.errCode != 0) {
					break;
				}

				// The local copy is written only after the server accepted the image, and then the
				// profile is pushed so the server records the change.
				userProfile.savePhoto(headImageBytes, photoPath,
						MyProfileEditActivity.this);

				updateProfileToServer();
				Intent intent = new Intent(BroadcastActions.actionUpdateProfileInfo);
				// Restricting the broadcast to this app's package keeps it from reaching other
				// apps.
				intent.setPackage(AppDataManager.peekInstance().getContext().getPackageName());
				AppDataManager.peekInstance().getContext().sendBroadcast(intent);
				break;
			case 14:
				Bundle bundle = msg.getData();
				if (bundle == null)
					break;
				UpdateProfileResponse rsp = (UpdateProfileResponse) bundle
						.getSerializable("updateProfileResponse");
				if (rsp == null)
					break;
				if (rsp.errCode == 0) {
					// Storing the server's version code keeps local and server profile versions in
					// step before the profile is persisted.
					int latestVerCode = rsp.LatestProfileVerCode;
					userProfile.profileVersionCode = latestVerCode;
					userProfile.existsInDatabase(MyProfileEditActivity.this);
					accountManager.setUserSettings(userProfile);

					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					// The caller's result is set before saving, so returning after this reports
					// the new photo and name.
					returnResult();
					saveLocalProfile();
				}
				break;
			case 21:
				Bundle deleteheadbundle = msg.getData();
				boolean delete = deleteheadbundle.getBoolean("deleteSuccess");
				if (delete) {
					// After a delete, headImageBytes is null, so the null bytes are handed to
					// savePhoto along with the current photoPath.
					userProfile.savePhoto(headImageBytes, photoPath,
							MyProfileEditActivity.this);
					Intent tintent = new Intent(
							BroadcastActions.actionUpdateProfileInfo);
					tintent.setPackage(AppDataManager.peekInstance()
							.getContext().getPackageName());
					AppDataManager.peekInstance().getContext()
							.sendBroadcast(tintent);
					updateProfileToServer();
				}
				break;
			case 22:
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				Bundle bundle1 = msg.getData();
				// The dialog is dismissed on any message 22, but the failure message appears only
				// when the flag is set.
				boolean updatefial = bundle1.getBoolean("OnUpdateFail");
				if (updatefial)
					showResultDialog(5);
			}
		}
	};

	/**
	 * Chooses among three requests from the current state. With a bitmap and new bytes it uploads
	 * them as Base64 (flag 2, NO_WRAP, giving one line without breaks). With a bitmap but no bytes
	 * it only pushes the profile. With no bitmap it asks the server to delete the avatar.
	 */
	private void uploadHeadImage() {

		if (headBitmap != null) {
			if (headImageBytes != null) {
				Logger.logDebug("MyProfileEditActivity",
						" clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);");

				String base64_imgStr = Base64.encodeToString(headImageBytes, 2);
				clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);
			} else {
				// 上传头像没改变 直接请求更新服务器
				Logger.logDebug("MyProfileEditActivity", " updateMyProfileToServer");
				String msg = "need not to update MyHeadImg";
				FileLogger.log(msg);
				updateProfileToServer();
			}
		} else {
			Logger.logDebug("MyProfileEditActivity",
					" clientInstance.DeleteMyHeadImg(0, 0);");
			clientInstance.DeleteMyHeadImg(0, 0);
		}
	}

	/**
	 * Recycles the avatar bitmap and drops the byte buffer before teardown to release their memory
	 * promptly; System.gc is only a hint.
	 */
	protected void onDestroy() {
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
		headImageBytes = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Flag 4 is save success, whose confirm button sets the result and closes the screen. Flag 5
	 * is update failure and flag 6 a name-length notice; other flags show nothing.
	 */
	private void showResultDialog(int resultFlag) {
		MessageDialog dialog;
		switch (resultFlag) {
		case 4:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.myprofileedit_activity_save_personal);
			dialog.setMessage(R.string.myprofileedit_activity_save_change_success);
			dialog.setSinglePositiveButton(
					R.string.myprofileedit_activity_save_confim,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							returnResult();
							finish();
						}
					});

			dialog.show();
			break;
		case 5:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.tip);
			dialog.setMessage(R.string.myprofileedit_activity_update_fail);
			dialog.setSinglePositiveButton(
					R.string.myprofileedit_activity_save_confim, null);
			dialog.show();
			break;
		case 6:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.tip);
			dialog.setMessage(R.string.profile_name_length);
			dialog.setSinglePositiveButton(
					R.string.myprofileedit_activity_save_confim, null);
			dialog.show();
			break;
		default:
			break;
		}
	}

	private void showDeleteDialog(String callee) {
		this.callee = callee;
		// The dialog is built once and reused, so its items and title are set only on the first
		// call.
		if (deleteDialog == null) {
			deleteDialog = new MenuListDialog(this, new DeleteListener());
			deleteDialog.setItems(getResources().getStringArray(
					R.array.password_delete));
			deleteDialog.setTitle(R.string.private_dialog_title_delete_order);
		}
		deleteDialog.show();
	}

	private class DeleteListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				Logger.logInfo("MyProfileEditActivity", " DeleteListener == callee:" +callee);
				// Option 0 removes the stored number for the current user; other options just
				// close the dialog.
				boolean isSuccess = PrivateNumberTableOperation.deletePhoneNumber(
						String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), callee);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Each row's tag must hold its integer index into phoneBeans. A null or non-numeric tag,
		// or an index beyond the list, throws here.
		int index = Integer.parseInt(v.getTag().toString());
		PhoneBean phoneBean = this.phoneBeans.get(index);
		// Only rows with sortIndex 3 offer deletion; returning true consumes the long click in
		// every case.
		switch (phoneBean.sortIndex) {
		case 3:
			showDeleteDialog(phoneBean.phoneNumber);
			break;
		default:
			break;
		}

		return true;
	}

	private void updateAdvancedText() {
		if (PremiumFeatures.isPremiumPurchased()) {
			advancedTextView.setText(R.string.gift_premium_advance);
		} else {
			advancedTextView.setText(R.string.advan_ver_title);
		}
	}

	/**
	 * With linking disabled, a bound email is shown read-only, or the row is hidden if none is
	 * bound. With a super password that is disabled, the masked email is shown. With one enabled
	 * and no email, a "not set" entry with its icons is shown. With one enabled and an email
	 * bound, the row shows the masked address and its click is removed. Without a super password
	 * the row is hidden.
	 */
	private void updateEmailRow() {
		if (!linkEmailEnabled) {
			updateEmailVisibility();
		} else if (SuperPassword.hasSuperPassword()) {
			if (!SuperPassword.isSuperPasswordEnabled()) {
				// Unbind, just show
				emailValueTextView.setText(maskEmail(email));
				updateEmailVisibility();
			} else {
				if (StringUtil.isEmpty(email)) { // 点击进入Email设置界面
					emailImageView.setVisibility(View.VISIBLE);
					// 只显示“尚未设置”
					String txt = getResources().getString(R.string.Key_6542_not_set);
					emailValueTextView.setText(txt);
					emailUnbindImageView.setVisibility(View.VISIBLE);
				} else {
					emailLayout.setOnClickListener(null); // 取消点击功能
					emailValueTextView.setText(maskEmail(email));
					emailUnbindImageView.setVisibility(View.GONE);
					emailImageView.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			Logger.logInfo("MyProfileEditActivity", "eppp or");
			emailLayout.setVisibility(View.GONE);
		}
	}

	private void updateEmailVisibility() {
		if (!StringUtil.isEmpty(email)) {
			emailLayout.setVisibility(View.VISIBLE);
			emailValueTextView.setText(maskEmail(email));
		} else {
			emailLayout.setVisibility(View.GONE);
		}
	}

	public String maskEmail(String email) {
		String result = null;
		if (!StringUtil.isEmpty(email) && (email.contains("@"))) {
			int index = email.indexOf("@");
			String maskStr = "*";
			// The loop adds ceil(n/2) - 1 stars to the initial one; when n = 0 it adds none, so
			// "@x" becomes "*@x".
			for (int i = 0; i < Math.ceil(index / (double)2) - 1; i++) {
				maskStr = maskStr + "*";
			}
			int start = (int) Math.floor(index/ (double)2);
			// mask only the second half of the local part
			result = email.substring(0, start) + maskStr + email.substring(index);
		}
		return result;
	}

	private void hideMenuItems() {
		// Opened from the account screen, the page is reduced to the avatar, name and ID rows by
		// hiding the other rows and their dividers.
		if (getIntent().getBooleanExtra("fromMyAccount", false)) {
			advancedLayout.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.rl_private_number_main)).setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
			changePwdLayout.setVisibility(View.GONE);
			createDecoyLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.line1)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.line2)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.line3)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Any message sent to this handler resets the back button's background drawable.
	 */
	Handler backgroundHandler = new Handler() {
		public void handleMessage(Message msg) {
			backButton
					.setBackgroundResource(R.drawable.back_icon);
		};
	};
}
