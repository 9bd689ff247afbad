/*
 * Shows one friend's profile screen: display names, id, phone number, country, avatar and the most
 * recent call with that friend. onCreate finds the views, builds a FriendProfile from the Friend
 * passed under the intent extra "friend", asks the client instance for that user's presence, then
 * fills the text fields and loads any stored photo. New avatar bytes reach showHeadImage from two
 * places: the handler, whose callback object is registered with Jucore only between onResume and
 * onPause, and a broadcast receiver that also applies profile updates and closes the screen when
 * this friend is deleted. The latest call is fetched again on every resume, so the row is current
 * after returning from the call log.
 */
package ws.cysano.im.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class FriendInfoActivity extends BaseActivity implements OnClickListener {
	private ImageView headImage;
	private TextView nicknameView;
	private TextView reserveNameView;
	private TextView callTimeView;
	private TextView callLengthView;
	private TextView kexinIdView;
	private ImageView lockImage;
	private Button backButton;
	private Button editButton;
	private RelativeLayout freeCallLayout;
	private RelativeLayout messageLayout;
	private RelativeLayout recentCallsLayout;
	private RelativeLayout middleLayout;

	private LinearLayout phoneLayout;
	private LinearLayout emailLayout;
	private LinearLayout addressLayout;
	private LinearLayout imLayout;
	private LinearLayout dayLayout;
	private LinearLayout otherLayout;

	private ImageView mobileImage;
	private TextView mobileText;
	private RelativeLayout mobileLayout;
	private TextView countryView;

	/**
	 * Profile currently shown. It is replaced as a whole when a matching profile broadcast
	 * arrives, so every refresh reads from this field.
	 */
	private FriendProfile friend;

	private AppDataManager modelManager;
	private FriendList friendManager;
	private IClientInstanceBase clientInstance;
	private Jucore jucore;
	private MyClientInstCallback clientCallback;
	/**
	 * Decoded avatar owned by this activity. It is recycled when a newer one is shown or in
	 * onDestroy.
	 */
	private Bitmap headBitmap;

	private CallRecord lastCall;

	/**
	 * True when initData finds the friend's number in the local contact list.
	 */
	private boolean hasLocalContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_detail);
		// initViews must come first, because initData sets visibility and text on views that
		// initViews looks up.
		initViews();
		initData();
		// refreshInfo and loadPhoto both read friend, which initData assigns.
		refreshInfo();
		loadPhoto();
		registerFilter();
	}

	private void initViews() {
		headImage = (ImageView) findViewById(R.id.contacts_details_head_image);
		nicknameView = (TextView) findViewById(R.id.contacts_details_nickname_textview);
		reserveNameView = (TextView) findViewById(R.id.contacts_details_reservename_textview);
		callTimeView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_textview);
		callLengthView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
		kexinIdView = (TextView) findViewById(R.id.contacts_details_kexin_id_value_textview);
		countryView = (TextView) findViewById(R.id.contacts_details_show_country_linearlayout_country);

		lockImage = (ImageView) findViewById(R.id.contacts_lock_imageView);
		backButton = (Button) findViewById(R.id.contacts_details_top_back_button);
		editButton = (Button) findViewById(R.id.contacts_details_top_edit_button);

		freeCallLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_fm_freecall_relativelaout);
		messageLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_fm_message_relativelaout);
		recentCallsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_recent_calls_relativelayout);

		middleLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_relativelayout);
		// The middle bar holding the free-call and message entries is hidden on this screen.
		middleLayout.setVisibility(View.GONE);

		backButton.setOnClickListener(this);
		recentCallsLayout.setOnClickListener(this);
		editButton.setVisibility(View.GONE);

		phoneLayout = (LinearLayout) findViewById(R.id.contacts_details_show_phone_linearlayout);
		emailLayout = (LinearLayout) findViewById(R.id.contacts_details_show_email_linearlayout);
		addressLayout = (LinearLayout) findViewById(R.id.contacts_details_show_address_linearlayout);
		imLayout = (LinearLayout) findViewById(R.id.contacts_details_show_im_linearlayout);
		dayLayout = (LinearLayout) findViewById(R.id.contacts_details_show_day_linearlayout);
		otherLayout = (LinearLayout) findViewById(R.id.contacts_details_show_other_linearlayout);

		// The country row is forced visible. When no country name resolves, its text keeps the
		// layout default.
		findViewById(R.id.contacts_details_show_country_linearlayout).setVisibility(View.VISIBLE);

		mobileLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_mobile_linearlayout);
		mobileImage = (ImageView) findViewById(R.id.contacts_details_show_mobile_linearlayout_imageview);
		mobileText = (TextView) findViewById(R.id.contacts_details_show_mobile_linearlayout_context);
		mobileImage.setVisibility(View.GONE);

		RelativeLayout layout_sound_notification = (RelativeLayout) findViewById(R.id.contacts_details_show_notification_linearlayout);
		layout_sound_notification.setVisibility(View.GONE);
	}

	private void initData() {
		modelManager = AppDataManager.getInstance(FriendInfoActivity.this);
		friendManager = modelManager.getFriends();
		jucore = Jucore.getInstance();
		clientCallback = new MyClientInstCallback(FriendInfoActivity.this);
		// Messages sent through this callback land in handler below.
		clientCallback.registHandler(handler);
		Bundle bundle = getIntent().getExtras();
		// Precondition: the launching intent carries a Friend under "friend". The extras bundle is
		// used without a null check.
		Friend f = (Friend) bundle.get("friend");
		friend = new FriendProfile(f);
		friend.saveProfile(FriendInfoActivity.this);
		if (friend != null) {
			clientInstance = Jucore.getInstance().getClientInstance();
			long[] userIds = { f.userId };
			// Presence is queried for a single user id, and the array length (1) is passed with
			// it.
			clientInstance.QueryFriendsPresence(0, 0, userIds, userIds.length);
		}

		if(StringUtil.isEmpty(this.friend.number)){
			mobileLayout.setVisibility(View.GONE);
		}else{
			mobileLayout.setVisibility(View.VISIBLE);
		}
		
		// Prefers the stored country name. Otherwise a nonzero countryId is resolved through
		// PhoneUtil. A countryId of 0, or a lookup that returns empty, leaves the view unchanged.
		if (!StringUtil.isEmpty(friend.countryName)) {
			countryView.setText(friend.countryName);
		} else if (friend.countryId != 0) {
			String countryName = PhoneUtil.getCountryNameByCode(this,
					friend.countryId);
			if (!StringUtil.isEmpty(countryName)) {
				countryView.setText(countryName);
			}
		}

		ContactList contactsManager = modelManager.getGroups();
		hasLocalContact = false;
		if (contactsManager != null && f.number != null
				&& contactsManager.findByNumber(f.number, FriendInfoActivity.this) != null) {
			hasLocalContact = true;
		}
	}

	private void registerFilter() {
		IntentFilter filter = new IntentFilter(
				BroadcastActions.actionUpdateFriendsData);
		// From Android 13 (API 33), a receiver registered at runtime must declare whether it is
		// exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCallLog();
		refreshCallInfo();
		// The callback is attached on resume and detached in onPause, so the handler is fed while
		// the screen is in the foreground.
		jucore.registInstCallback(clientCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {
		// Frees the avatar's pixel memory before the activity goes away.
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
		System.gc();
		super.onDestroy();
		// Pairs with registerFilter, called from onCreate.
		unregisterReceiver(receiver);
	}

	private void loadPhoto() {
		// A phoId of 0 or below skips the lookup, so the avatar keeps the layout's default image.
		if (friend.phoId > 0) {
			byte[] bytes = friend.getPhoto(FriendInfoActivity.this);
			if (bytes != null) {
				showHeadImage(bytes);
			}
		}
	}

	/**
	 * inPurgeable and inInputShareable are deprecated BitmapFactory options, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	private void showHeadImage(byte[] bytes) {
		// Keeps the previous bitmap so it is freed once the view shows its replacement.
		final Bitmap oldBitmap = headBitmap;

		// downsample images larger than 1 MB
		if (bytes.length > 1024 * 1024) {
			// Large payloads use 2-byte RGB_565 pixels instead of 4-byte ARGB and are sampled
			// down. The decoder rounds a sample size down to a power of 2, so 3 acts as 2: a
			// 2000x2000 image decodes to about 1000x1000.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = 3;
			headBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
					options);
		} else {
			// decodeByteArray returns null for undecodable bytes. The view is then cleared, and
			// the previous bitmap is still recycled.
			headBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		// The swap is posted to the view's thread. The old bitmap is recycled only after the view
		// holds the new one, so the view never draws a recycled bitmap.
		headImage.post(new Runnable() {
			@Override
			public void run() {
				headImage.setImageBitmap(headBitmap);
				// Skips recycling when the same bitmap object is still shown.
				if (oldBitmap != null && oldBitmap != headBitmap && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
			}
		});
	}

	/**
	 * With a reserve name, that name is the title and the nickname appears in brackets. Without
	 * one, the nickname is the title. For example, reserve "Mom" and nick "Ann" show "Mom" and
	 * "(Ann)".
	 */
	private void refreshInfo() {
		if (!StringUtil.isEmpty(friend.reserveName)) {
			reserveNameView.setText(friend.reserveName);
			if (!StringUtil.isEmpty(friend.nickName)) {
				nicknameView.setText("(" + friend.nickName + ")");
			} else {
				nicknameView.setText("");
			}
		} else {
			reserveNameView.setText(friend.nickName);
			nicknameView.setText("");
		}

		// Concatenating with "" turns the numeric id into text.
		kexinIdView.setText(friend.kID + "");

		if (!StringUtil.isEmpty(friend.number)) {
			mobileText.setText(friend.number);
		} else {
			mobileText.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the recent-call row when there is no call. Otherwise it localizes the status words
	 * stored in durationText, shows the time and duration, and turns both red when missedFlag is
	 * 1.
	 */
	private void refreshCallInfo() {
		if (lastCall == null) {
			recentCallsLayout.setVisibility(View.GONE);
		} else {
			recentCallsLayout.setVisibility(View.VISIBLE);
			if (lastCall.type == 1) {
			}
			// The localized text is written back into lastCall. loadCallLog fetches a fresh record
			// on every resume, so the comparison runs on the stored wording.
			if(lastCall.durationText.equals("Declined")){
				lastCall.durationText = getString(R.string.declined);
			}else if(lastCall.durationText.equals("Unanswered")){
				lastCall.durationText = getString(R.string.unanswer);
			}else if(lastCall.durationText.equals("missed")){
				lastCall.durationText = getString(R.string.missed);
			}
			callLengthView.setText(lastCall.durationText);
			
			callTimeView.setText(StringUtil.formatMessageTime(lastCall.dateText,
					FriendInfoActivity.this, true));
			if (lastCall.missedFlag == 1) {
				// set text color to red
				callTimeView.setTextColor(getResources().getColor(R.color.red));
				callLengthView.setTextColor(getResources().getColor(
						R.color.red));
			} else {
				// set text color to black
				callTimeView.setTextColor(getResources().getColor(
						R.color.friends_black));
				callLengthView.setTextColor(getResources().getColor(
						R.color.friends_black));
			}
		}
	}

	private void loadCallLog() {
		// Looks up the latest VoIP call by kID and authorityId. A null result hides the row in
		// refreshCallInfo.
		lastCall = CallLogDb.getLatestVoipCall(friend.kID,
				friend.authorityId, FriendInfoActivity.this);
	}

	/**
	 * A default-constructed Handler binds to the creating thread's looper, which is the main
	 * thread here, so showHeadImage runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// A message with what 7 starts a head-image download for the shown friend's kID.
				clientInstance.DownloadHeadImg(0, 0, friend.kID);
				Bundle bundle = msg.getData();
				Serializable data = bundle.getSerializable("friend");
				if (data != null) {
				}
				break;
			case 8:
				Bundle b = msg.getData();
				// Expects a non-null "head" array, because showHeadImage reads its length. The
				// receiver path checks for null first.
				byte[] bytes = b.getByteArray("head");
				showHeadImage(bytes);
				break;

			default:
				break;
			}
		}

	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.actionUpdateFriendsData.equals(intent
					.getAction())) {
				// A missing "operate" extra reads as 0 and falls to the default branch.
				int operate = intent.getIntExtra("operate", 0);
				FriendProfile profile;
				switch (operate) {
				case 10000:
					Bundle bundle = intent.getExtras();
					boolean isDelete = bundle.getBoolean("isDelete");
					long kId = bundle.getLong("kId");
					if (isDelete) {
						// The screen closes only when the broadcast is a deletion and its kId
						// matches the shown friend.
						if (kId == friend.kID) {
							finish();
						}
					}
					break;
				case 10001:
					profile = (FriendProfile) intent
							.getSerializableExtra("profile");
					// Only an update for the shown kID replaces friend. Names, id and number are
					// redrawn; the photo and call row are not.
					if (profile.kID == friend.kID) {
						friend = profile;
						refreshInfo();
					}
					break;
				case 10002:
					// Head bytes are shown whenever present. This branch does not compare kID.
					byte[] bytes = intent.getByteArrayExtra("head");
					if (bytes != null) {
						showHeadImage(bytes);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_details_top_back_button:
			finish();
			break;
		case R.id.contacts_details_middle_fm_freecall_relativelaout:
			// isCalling is set before the call screen starts. Without a connection, only an alert
			// is shown.
			if (modelManager.connected) {
				modelManager.getNetworkSettings().isCalling = true;
				PhoneUtil.startCallActivity(FriendInfoActivity.this, friend,
						friend.getName());
			} else {
				new AlertDialog.Builder(FriendInfoActivity.this)
						.setTitle(R.string.net_error_title)
						.setMessage(R.string.net_error2)
						.setPositiveButton(R.string.ok, null).show();
			}
			break;
		case R.id.contacts_details_middle_fm_message_relativelaout:
			PhoneUtil.openGroupChat(FriendInfoActivity.this, friend.userId);
			break;
		case R.id.contacts_details_show_recent_calls_relativelayout:
			// The call log screen receives the kID as "kexinId" and the nickname for its header.
			Intent intent = new Intent(this, CallLogActivity.class);
			intent.putExtra("kexinId", friend.kID);
			intent.putExtra("nickName", friend.nickName);
			startActivity(intent);
			break;
		default:
			break;

		}
	}
}
