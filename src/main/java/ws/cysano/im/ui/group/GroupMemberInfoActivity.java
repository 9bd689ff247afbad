/*
 * Shows one group member's name, id, country and head image, and can send that member a friend
 * invite. onCreate builds the screen only when the app is initialized. initData fills in the
 * intent extras, then overrides them from the stored member record when one exists, and registers
 * one receiver for two broadcast actions. It shows any cached head image and requests a fresh
 * profile and head image from the server. The receiver updates the country or the image when those
 * downloads are broadcast. onDestroy recycles the bitmap and unregisters the receiver under the
 * same initialized check that guarded registration.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.friends.FriendInviteSender;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupMemberInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private Button addFriendButton;
	private Button backButton;
	private ImageView headImageView;
	private ImageView genderImageView;
	private TextView nameTextView;
	private TextView countryTextView;
	private TextView kexinIdTextView;
	private long userId;
	private GroupProfile member;
	/**
	 * The only bitmap this screen owns. It is recycled before it is replaced and again in
	 * onDestroy.
	 */
	private Bitmap headBitmap;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (super.isAppInitialized()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.group_member_info);
			initViews();
			initData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
		System.gc();
		
		super.onDestroy();
		if (super.isAppInitialized()) {			
			// Unregisters under the same condition that allowed initData to register, so the
			// receiver is never unregistered without having been registered.
			unregisterReceiver(receiver);
		}
	}

	private void initData() {
		// Missing extras become -1. userId is used both for the member lookup and for the invite.
		userId = getIntent().getLongExtra("userId", -1);
		long circleId = getIntent().getLongExtra("circleID", -1);
		long kexinId = getIntent().getLongExtra("kexinID", -1);
		String name = getIntent().getStringExtra("name");
		// When no name is passed, the id number is shown instead; for example, kexinId 12345 is
		// shown as "12345".
		if(StringUtil.isEmpty(name)){
			name = kexinId +"";
		}
		nameTextView.setText(name);
		kexinIdTextView.setText(kexinId+"");
		member = CircleMemberDao.findByCIdAndData1(circleId, userId, this);
		// register broadcast
		IntentFilter detailFilter = new IntentFilter(BroadcastActions.actionDownloadCircleMemberDetail);
		IntentFilter headFilter = new IntentFilter(BroadcastActions.actionDownloadCircleMemberHead);
		// The receiver is registered even when no member record exists. In that case it stays
		// registered but no downloads are requested.
		registerReceiver(receiver, detailFilter);
		registerReceiver(receiver, headFilter);
		if (member != null) {
			FriendProfile profile = FriendDetailDao.getFriendDetail(member.kexinId, this);
			if(!StringUtil.isEmpty(member.name)){
				nameTextView.setText(member.name);
			}
			kexinIdTextView.setText(member.kexinId+"");
			// A country of the literal text "null" is treated as absent, and the member record's
			// own country is used instead.
			if (profile != null && profile.countryName != null && !profile.countryName.equals("null")) {
				countryTextView.setText(profile.countryName);
			} else {
				if (member.country != null) {
					countryTextView.setText(member.country);
				}
			}
			showProgress();
			downloadProfile(userId);
			downloadHeadImage(userId);
		}
	}
	
	private void refreshCountry() {
		if (member == null) {
			return;
		}
		
		// The country is overwritten only when the downloaded profile has one, so an existing
		// value is never cleared.
		FriendProfile profile = FriendDetailDao.getFriendDetail(member.kexinId, this);
		if (profile != null && profile.countryName != null && !profile.countryName.equals("null")) {
			countryTextView.setText(profile.countryName);
		}
	}

	private void downloadHeadImage(long userId) {
		// Each request takes a new cookie and passes the fixed tag 998. The result arrives as a
		// broadcast, not as a return value.
		long requestId = CmdCookieAndTag.getIncCmdCookie();
		Jucore.getInstance().getClientInstance()
				.DownloadHeadImg(requestId, 998, userId);
	}

	private void downloadProfile(long userId) {
		long requestId = CmdCookieAndTag.getIncCmdCookie();
		Jucore.getInstance().getClientInstance()
				.DownloadProfile(requestId, 998, userId);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.group_member_info_back_button);
		backButton.setOnClickListener(this);
		addFriendButton = (Button) findViewById(R.id.group_detail_add_friend_button);
		addFriendButton.setOnClickListener(this);
		headImageView = (ImageView) findViewById(R.id.group_member_info_head_imageView);
		genderImageView = (ImageView) findViewById(R.id.group_member_info_gender_imageview);
		nameTextView = (TextView) findViewById(R.id.group_member_info_name_textview);
		countryTextView = (TextView) findViewById(R.id.group_member_info_country_textview);
		kexinIdTextView = (TextView) findViewById(R.id.group_member_info_kexinnovalue_textview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_member_info_back_button:
			finish();
			break;
		case R.id.group_detail_add_friend_button:
			// The toast appears as soon as the invite is sent. It does not wait for any reply.
			FriendInviteSender.sendInviteMessage(userId, this);
			Toast.makeText(
					this,
					getResources().getString(
							R.string.new_search_friend_send_invitate),
					Toast.LENGTH_LONG).show();
			break;	
		default:
			break;
		}
	}

	private void showProgress() {
		// Despite its name, this shows no dialog. It shows the head image already stored in the
		// photo table for this member. It needs member to be non-null, which initData checks
		// before calling it.
		byte[] headData = PhotoTableOperation.getPhotoDataByTargetId(
				member.kexinId, this);
		if (headData != null) {
			showHeadImage(headData);
		}
	}

	private void showHeadImage(byte[] headData) {
		if (headData == null) {
			headImageView.setImageBitmap(null);
		} else {
			// The previous bitmap is released before decoding, so a second broadcast does not keep
			// two images in memory.
			if (headBitmap != null && !headBitmap.isRecycled()) {
				headBitmap.recycle();
			}
			headBitmap = null;
			try {
				// Data over 1 MiB (1048576 bytes) is decoded as RGB_565, at 2 bytes per pixel
				// instead of 4, and subsampled to cut memory use.
				if (headData.length > 1048576) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inSampleSize = 3;
					headBitmap = BitmapFactory.decodeByteArray(headData, 0,
							headData.length,options);
				} else {
					headBitmap = BitmapFactory.decodeByteArray(headData, 0,
							headData.length);
				}
			} catch (Throwable e) {
				// If decoding fails, headBitmap stays null and the view is cleared.
				Logger.logThrowable(e);
			} 
			headImageView.setImageBitmap(headBitmap);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.actionDownloadCircleMemberDetail.equals(intent
					.getAction())) {
				refreshCountry();
			} else if (BroadcastActions.actionDownloadCircleMemberHead
					.equals(intent.getAction())) {
				// Only operate code 10002 carries head bytes that are handled. Other codes are
				// ignored.
				int parameter = intent.getIntExtra("operate", 0);
				switch (parameter) {
				case 10002:
					byte[] headData = intent.getByteArrayExtra("head");
					showHeadImage(headData);
					break;
				default:
					break;
				}
			}
		}
	};
}
