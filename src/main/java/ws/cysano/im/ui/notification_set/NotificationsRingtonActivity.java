/*
 * Lets the user pick an incoming-call ringtone, either for one friend or for one private phone
 * number, and plays each choice as it is tapped. initData reads the target from the intent, raises
 * the music stream to at least about a quarter of its range, and turns the stored ringtone name
 * into a list position. Each tap plays the matching raw sound through the shared CallAudioPlayer,
 * saves the name at that position, and moves the adapter's mark. onDestroy stops the sound and
 * clears ActivityHolder.activity.
 */
package ws.cysano.im.ui.notification_set;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.ui.adapter.RingtoneAdapter;
import ws.cysano.im.ui.call.CallAudioPlayer;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.privatecall.R;

public class NotificationsRingtonActivity extends BaseActivity implements
		OnClickListener {
	private Button backButton;
	private StretchListView listView;
	/**
	 * Static, so one value is shared by all instances and outlives the activity; initData sets it
	 * again each time the screen opens.
	 */
	public static int selectedIndex = 0;
	private Friend friend;

	private long kid = 0;
	private String phoneNumber;

	/**
	 * Position i stores ringtoneNames[i], so this order must match the cases in playRingtone and
	 * the display array given to the adapter; "default" sits at index 1.
	 */
	private List<String> ringtoneList = new ArrayList<String>();
	private String[] ringtoneNames = { "off", "default", "ring", "chords",
			"brisk", "rhythm", "taiko", "relax", "beach", "humor", "lady dy",
			"les premiers" };
	
	private int enterType;
	private NotificationSettings settings;
	RingtoneAdapter ringtoneAdapter;
	private CallAudioPlayer ringtonePlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_rington_set);
		findViews();
		initData();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The friend id is used only when enterType is 3; the phone number is used in every other
		// case.
		kid = bundle.getLong("Kid");
		enterType = getIntent().getIntExtra("enterType",0);
		phoneNumber = getIntent().getStringExtra("phone_number");
		settings = new NotificationSettings(this);
		ActivityHolder.activity = this;
		
		ringtonePlayer = CallAudioPlayer.getInstance();
		int maxVolume = ringtonePlayer.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		//音量低于25%时，设置为25%左右
		if (((float)ringtonePlayer.audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC)/maxVolume)<0.25f) {
			ringtonePlayer.audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, (int) (Math.ceil(0.25f*maxVolume)),0);
		}
		
		
		// 得到铃声集合
		for (int i = 0; i < ringtoneNames.length; i++) {
			ringtoneList.add(ringtoneNames[i]);
		}

		String choice=null;
		// enterType 3 reads the friend's incomeRing; every other value reads the phone number's
		// "cm:private_phone_ring" item.
		if (enterType == 3) {
			friend = FriendDao.getFriendByKId(kid, this);
			choice = friend.incomeRing;
		} else {
			choice = settings.getPrivateNumberValue(phoneNumber,
					"cm:private_phone_ring");
		}

		// A null choice or "default" in any letter case both select position 1.
		if (choice != null && !choice.equalsIgnoreCase("default")) {
			selectedIndex = ringtoneList.indexOf(choice);
		} else {
			selectedIndex = 1;
		}
		// 创建Adapter
		ringtoneAdapter = new RingtoneAdapter(this,
				getResources().getStringArray(R.array.notification_rington_items),selectedIndex);
		listView.setAdapter(ringtoneAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// selectedIndex must be set before saveRingtone, because that method reads the
				// name at this index.
				selectedIndex = pos;
				playRingtone(pos);
				saveRingtone();
				ringtoneAdapter.setSelectedPosition(selectedIndex);
				ringtoneAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Position 0 ("off") only stops the sound. Every other known position stops the current sound
	 * before looping the next, so two sounds never overlap. Unknown positions change nothing.
	 */
	private void playRingtone(int itemIndex) {
		switch (itemIndex) {
		case 0:
			ringtonePlayer.stopRingtone();
			break;
		case 1:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_iphone_marimba_ringtone);
			break;
		case 2:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_ring);
			break;
		case 3:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_chords);
			break;
		case 4:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_brisk);
			break;
		case 5:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_rhythm);
			break;
		case 6:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_taiko);
			break;
		case 7:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_relax);
			break;
		case 8:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_beach);
			break;
		case 9:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_humor);
			break;
		case 10:
			ringtonePlayer.stopRingtone();
			ringtonePlayer.playLooping(NotificationsRingtonActivity.this,
					R.raw.call_lady_dy);
			break;
		case 11:
			ringtonePlayer.stopRingtone();
			ringtonePlayer
					.playLooping(NotificationsRingtonActivity.this,
							R.raw.call_les_premiers_sourires_de_vanessa);
			break;
		default:
			break;
		}

	}

	private void findViews() {
		backButton = (Button) findViewById(R.id.notification_rington_top_back_button);
		backButton.setOnClickListener(this);
		listView = (StretchListView) findViewById(R.id.notification_rington_listview);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.notification_rington_top_back_button:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this stop, the looping sound would keep playing after the screen is gone.
		ringtonePlayer.stopRingtone();
		ActivityHolder.activity = null;
	}

	/**
	 * For a friend, the chosen name is written to the local Friend, the cached friend in
	 * AppDataManager, and the database, and then the notifier is refreshed, so all copies agree.
	 * For a phone number, only the private-number item is saved.
	 */
	public void saveRingtone() {
		String choice = ringtoneList.get(selectedIndex);
		
		System.out.println("choice:----->" + choice);
		System.out.println("enterType:----->" + enterType);
		if (enterType == 3) {
			friend.incomeRing = choice;
			
			AppDataManager.peekInstance().getFriends()
			.getFriendById(Long.valueOf(kid)).incomeRing = choice;

			FriendDao.updateAlertSettings(String.valueOf(kid), friend, this);
			SecretaryNotifier.setFriendNotify(this);
		} else {
			settings.savePrivateNumberItem(phoneNumber, 
					 "cm:private_phone_ring", choice);
		}
	}
}
