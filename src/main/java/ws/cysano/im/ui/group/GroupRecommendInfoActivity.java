/*
 * Shows one stored circle recommendation, looked up by the recommendID extra, and lets the user
 * neglect or accept it. initData fills the fields from the database record, loads the head photo
 * named by the photoID extra, and asks the client to download the recommended user's profile. A
 * broadcast receiver re-reads the record when that download arrives and refreshes the name.
 * Neglecting marks the record neglected, notifies the recommender and deletes it. Accepting either
 * syncs the member when a public key is stored, or marks the record accepted and notifies the
 * recommender.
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

import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.model.notify.CircleMessageHandler;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupRecommendInfoActivity extends BaseActivity {

	private Button backButton;
	private Button neglectButton;
	private Button okButton;
	
	private ImageView headImageView;
	private ImageView genderImageView;
	private TextView nameTextView;
	private TextView countryTextView;
	private TextView recommenderTextView;
	private TextView dateTextView;
	private TextView kexinnoTextView;
	
	/**
	 * Database id from the recommendID extra, -1 if absent; the receiver reuses it to re-read the
	 * record.
	 */
	private int recommendId;
	CircleMessage recommendInfo;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_recommend);
		bindViews();
		initData();
	}

	private void initData() {
		recommendId = getIntent().getIntExtra("recommendID", -1);
		recommendInfo = GroupRecommendDao.getGroupRecommendById(recommendId, this);
		
		// register download event
		IntentFilter intentFilter = new IntentFilter(
				BroadcastActions.actionCircleRecommendDownload);
		// Registered before the null check so that the unconditional unregisterReceiver in
		// onDestroy has a matching registration, even when the record is missing and the screen
		// closes at once.
		this.registerReceiver(receiver, intentFilter);

		if (recommendInfo == null) {
			// No record: the screen closes right away with RESULT_OK and the views stay empty.
			onBackPressed();
		} else {
			// set name text
			if (!StringUtil.isEmpty(recommendInfo.name)) {
				nameTextView.setText(recommendInfo.name);
			} else {
				// Falls back to the recommended user's public id when the record has no name; the
				// receiver replaces it once a name arrives.
				nameTextView.setText(""
						+ (recommendInfo.recommendedPublicId));
			}

			kexinnoTextView.setText(""+recommendInfo.recommendedPublicId);
			countryTextView.setText(recommendInfo.country);
			
			// set sponsor value
			Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(recommendInfo.recommenderId);
			if (friend != null) {
				recommenderTextView.setText(friend.nickName);
			} else {
				recommenderTextView.setText(recommendInfo.recommenderPublicId+"");
			}
			dateTextView.setText(recommendInfo.recommendTime+"");

			// download profile
			long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
			int cmdTag = CmdCookieAndTag.getIncCmdTag();
			AppDataManager appDataManager = AppDataManager.peekInstance();
			Map<Long, Integer> countMap = appDataManager.getCountMap();
			countMap.put(cmdCookie, cmdTag);
			appDataManager.setCountMap(countMap);

			// set friend head
			loadPhoto();

			Jucore.getInstance()
					.getClientInstance()
					.DownloadProfile(
							cmdCookie,
							cmdTag,
							recommendInfo.recommendedId);
		}
	}

	private void loadPhoto() {
		// set friend head
		long photoId = getIntent().getLongExtra("photoID", 0L);
		// Photo ids of 0 or below leave the head image as the layout set it.
		if (photoId > 0) {
			Bitmap bitmap = null;
			byte[] imageBuffer = PhotoTableOperation.getPhotoDataById(photoId,
					this);
			if (imageBuffer == null) {
				headImageView.setImageBitmap(null);
			} else {
				try {
					// Buffers over 1,048,576 bytes are decoded with a sample size of 3 and 2-byte
					// RGB_565 pixels to cut memory; smaller ones decode at full size.
					if (imageBuffer.length > 1024 * 1024) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						options.inInputShareable = true;
						options.inSampleSize = 3;
						bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0,
								imageBuffer.length, options);
					}
					else {
						bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0,
								imageBuffer.length);
					}
					
				} catch (Throwable ex) {
					// Any decode failure, including running out of memory, is logged and leaves
					// bitmap null, so the image is cleared below.
					Logger.logException(ex);
				}

				if (bitmap != null) {
					headImageView
							.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap, 2000));
				} else {
					headImageView.setImageBitmap(null);
				}
			}
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.group_recommend_back_button:
				onBackPressed();
				break;
			case R.id.group_recommend_neglect_btn:
				// Neglect: the state change is sent to the recommender, then the stored row is
				// deleted by group and recommended user.
				recommendInfo.status = CircleMessage.STATE_NEGLECTED;
				GroupManager.notifyRecommendState(
						recommendInfo.recommenderId, recommendInfo);
				GroupRecommendDao.deleteRecommended(
						recommendInfo.groupId, recommendInfo.recommendedId,
						GroupRecommendInfoActivity.this);
				onBackPressed();
				break;
			case R.id.group_recommend_ok_btn:
				CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
				String publicKey = cryptoKeyManager
						.getFriendPubKeyBase64(recommendInfo.recommendedId);

				// With the recommended user's public key on hand, the member is synced into the
				// circle directly. Without it, the record is only marked accepted, saved and
				// reported to the recommender.
				if (!StringUtil.isEmpty(publicKey)) {
					CircleMessageHandler.syncCircleMember(
							recommendInfo.groupId,
							recommendInfo.recommendedId, GroupRecommendInfoActivity.this);
				} else {
					recommendInfo.status = CircleMessage.STATE_ACCEPTED;
					GroupRecommendDao
							.updateGroupRecommend(recommendInfo,
									GroupRecommendInfoActivity.this);
					// set recommend state
					GroupManager.notifyRecommendState(
							recommendInfo.recommenderId, recommendInfo);
				}

				onBackPressed();
				break;
				
			default:
				break;
			}
		}
	};
	
	private void bindViews() {
		backButton = (Button) findViewById(R.id.group_recommend_back_button);
		backButton.setOnClickListener(clickListener);

		neglectButton = (Button) findViewById(R.id.group_recommend_neglect_btn);
		neglectButton.setOnClickListener(clickListener);

		okButton = (Button) findViewById(R.id.group_recommend_ok_btn);
		okButton.setOnClickListener(clickListener);

		headImageView = (ImageView) findViewById(R.id.group_recommend_head_imageView);
		genderImageView = (ImageView) findViewById(R.id.group_recommend_gender_imageview);
		nameTextView = (TextView) findViewById(R.id.group_recommended_name_textview);
		countryTextView = (TextView) findViewById(R.id.group_recommend_country_textview);
		recommenderTextView = (TextView) findViewById(R.id.group_recommend_recommendpeoplevalue_textview);
		dateTextView = (TextView) findViewById(R.id.group_recommend_recommenddate_textview);
		kexinnoTextView = (TextView) findViewById(R.id.group_recommend_kexinnovalue_textview);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BroadcastActions.actionCircleRecommendDownload.equals(action)) {
				CircleMessage updated = GroupRecommendDao.getGroupRecommendById(recommendId, context);
				
				if (updated != null) {
					// Only the name view is refreshed, and only when the updated record carries a
					// non-empty name.
					recommendInfo = updated;
					// set name text
					if (!StringUtil.isEmpty(recommendInfo.name)) {
						nameTextView.setText(recommendInfo.name);
					} 
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Every exit path comes through here, and RESULT_OK makes GroupRequestActivity reload its
		// list.
		setResult(RESULT_OK);
		finish();
	}
}
