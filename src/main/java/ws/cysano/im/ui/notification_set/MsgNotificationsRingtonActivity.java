/*
 * Lists the message tones from msg_rington_array, marks the current one, and previews and saves a
 * tone as soon as it is tapped. enterType picks where the choice lives. For 2 it is a Friend
 * loaded by the "Kid" extra, and for 4 a Circle loaded by "cid". For 7 it is a
 * NotificationSettings entry keyed by the "phone_number" extra. Any other type starts on position
 * 1 and only previews. On opening, the music stream volume is raised to at least a quarter of its
 * maximum so previews are audible. The shared CallAudioPlayer is stopped in onDestroy.
 */
package ws.cysano.im.ui.notification_set;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.ui.adapter.RingtoneAdapter;
import ws.cysano.im.ui.call.CallAudioPlayer;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.privatecall.R;

public class MsgNotificationsRingtonActivity extends BaseActivity implements OnClickListener{

	private Button backButton;

	private StretchListView listView;

	private Friend friend;
	private Circle circle;
	/**
	 * Both kid and cid are read from the extras whatever the enterType, so the one that does not
	 * apply stays 0.
	 */
	private long kid = 0;
	private long cid = 0;
	private int enterType;
	private String phoneNumber;

	public TextView titleView;

	RingtoneAdapter adapter;

	private NotificationSettings prefs;

	private CallAudioPlayer player;
	
	/**
	 * Being static, this single value is shared by every instance of this activity and outlives
	 * it. initData resets it each time the screen opens.
	 */
	public static int currentSelection = 0;//可以理解为当前的选项框 index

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
		kid = bundle.getLong("Kid");
		cid = bundle.getLong("cid");
		
		/*
		 * enterType：
		 * 好友消息：2
		 * 群组消息：4
		 * 私密号码短信：7
		 */
		enterType = getIntent().getIntExtra("enterType", 0);
		
		phoneNumber = getIntent().getStringExtra("phone_number");
		
		prefs = new NotificationSettings(this);
		ActivityHolder.activity = this;
		player = CallAudioPlayer.getInstance();
		// 系统媒体音量低于25%时调高到25%
		int maxVolume = CallAudioPlayer.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = CallAudioPlayer.audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The cast to float avoids integer division. For example, with a maximum of 15 and a
		// current volume of 3, the rate 0.2 is below 0.25, so the volume is set to ceil(3.75) = 4.
		float currentVolumeRate = (float) currentVolume / maxVolume;
		if (currentVolumeRate < 0.25F) {
			// Flags of 0 change the volume without asking the system to show its volume UI.
			CallAudioPlayer.audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, (int) Math.ceil(maxVolume * 0.25F),
					0);
		}

		// saveSelection relies on the friend or circle loaded here for the same enterType.
		if (enterType == 2) {
			friend = FriendDao.getFriendByKId(kid,
					MsgNotificationsRingtonActivity.this);
			currentSelection = friend.msgRingOn;// 好友消息铃声idx
		}else if (enterType==4) {// 圈子
			circle = CircleDao.getCircle(cid,
					MsgNotificationsRingtonActivity.this);
			currentSelection = circle.groupMsgTone;
		}else if(enterType == 7) {
			String voiceIdx = prefs.getPrivateNumberValue(phoneNumber,
					"cm:private_sms_voice");
			// The private-number tone is stored as a string and parsed back. A non-numeric stored
			// value throws NumberFormatException.
			currentSelection = Integer.parseInt(voiceIdx);
		} else {
			// Other enterTypes start on position 1, and saveSelection saves nothing for them.
			currentSelection = 1;// default
		}
		// The adapter is built from the same array whose positions are stored, so a saved index
		// maps straight to a row.
		adapter = new RingtoneAdapter(this,
				getResources().getStringArray(R.array.msg_rington_array),
				currentSelection);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// currentSelection must be set before saveSelection, which saves that field.
				currentSelection = position;
				// There is no confirm step: every tap both previews and saves, so leaving the
				// screen keeps the last tapped tone.
				playRingtone(position);
				saveSelection();
				// The new position is handed to the adapter and then a redraw is requested, so the
				// selection mark moves to the tapped row.
				adapter.setSelectedPosition(currentSelection);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Maps a list position to a sound. Every case stops the current sound first so previews never
	 * overlap. Position 0 only stops, position 1 plays the default ringtone through
	 * RingtoneHelper, and positions 2–29 play one raw resource each. Any other position does
	 * nothing.
	 */
	private void playRingtone(int position) {
		switch (position) {
		case 0:// off
			player.stopRingtone();
			break;
		case 1:// default
			RingtoneHelper ringtoneHelper = new RingtoneHelper();
			player.stopRingtone();
			// Errors from the default ringtone are printed and swallowed, so a failed preview does
			// not block the save that follows.
			try {
				ringtoneHelper.playDefaultRingtone(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:// Ice
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_ice);
			break;
		case 3:// Glass
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_glass);
			break;
		case 4:// flash
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_flash);
			break;
		case 5:// insect
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_insect);
			break;
		case 6:// Machine
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_machine);
			break;
		case 7:// Aurora
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_aurora);
			break;
		case 8:// Rapid
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_rapid);
			break;
		case 9:// Coin
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_coin);
			break;
		case 10:// Tension
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_tension);
			break;
		case 11:// Snare
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_snare);
			break;
		case 12:// Begin
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_begin);
			break;
		case 13:// Clever
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_clever);
			break;
		case 14:// Vibration
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_vibration);
			break;
		case 15:// Magic
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_magic);
			break;
		case 16:// birdsing
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_birdsing);
			break;
		case 17:// bubble
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_bubble);
			break;
		case 18:// warning
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_warning);
			break;
		case 19:// Pluck
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_pluck);
			break;
		case 20:// whistle
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_whistle);
			break;
		case 21:// knock
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_knock);
			break;
		case 22:// harp
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_harp);
			break;
		case 23:// drop
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_drop);
			break;
		case 24:// drop2
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_drop2);
			break;
		case 25:// witchcraft
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_witchcraft);
			break;
		case 26:// witchcraft2
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_witchcraft2);
			break;
		case 27:// pleasure
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_pleasure);
			break;
		case 28:// correct
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_correct);
			break;
		case 29:// snooker
			player.stopRingtone();
			player.playOnce(this, R.raw.msg_snooker);
			break;
		default:
			break;
		}
	}

	private void findViews() {
		backButton = (Button) findViewById(R.id.notification_rington_top_back_button);
		backButton.setOnClickListener(this);

		listView = (StretchListView) findViewById(R.id.notification_rington_listview);

		titleView = (TextView) findViewById(R.id.notification_rington_top_title_textview);
		titleView.setText(getResources().getString(
					R.string.notification_msg_sound));
	}

	@Override
	public void finish() {
		System.out.println("enterType:----->" + enterType);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_rington_top_back_button: {
			finish();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * For a friend, the tone goes into the local Friend, the Friend held by AppDataManager and the
	 * database through FriendDao, and then SecretaryNotifier.setFriendNotify runs. For a circle,
	 * it is written the same three ways. For type 7, the position is stored as a string under the
	 * phone number. Other types save nothing.
	 */
	public void saveSelection() {
		if (enterType == 2) {
			friend.msgRingOn = currentSelection;
			// Updating the AppDataManager copy keeps it in step with what FriendDao saves.
			AppDataManager.peekInstance().getFriends().getFriendById(kid).msgRingOn = currentSelection;
			FriendDao.updateAlertSettings(String.valueOf(kid),
					friend, this);
			/* 修改的好友不进行同步 */
			SecretaryNotifier.setFriendNotify(this);
		} else if (enterType == 4) {
			circle.groupMsgTone = currentSelection;
			AppDataManager.peekInstance().getFriendIndex().findById(cid).groupMsgTone = currentSelection;
			CircleDao.updateCircleDetails(String.valueOf(cid),
					this, circle);
		}else if(enterType == 7) {
			String voiceIdx = String.valueOf(currentSelection);
			prefs.savePrivateNumberItem(phoneNumber, "cm:private_sms_voice", voiceIdx);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any preview still playing once the screen is destroyed.
		player.stopRingtone();
	}

}
