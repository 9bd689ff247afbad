package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.readdelete.ReadDeleteTracker;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.state.TimestampHolder;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener,
		ChatGroupListener, XListView.IXListViewListener {
	public static final String TAG = ChatListViewActivity.class
			.getSimpleName();
	public static int imageWidth = 0;
	public static int imageHeight = 0;
	public static final Integer DEFAULT_VALUE = 1;
	public static final Integer MODE_DEFAULT = 0;
	public static final Integer FLAG_ENABLED = 1;
	public int chatType;
	private String albumType;
	public int chatType2;

	private RelativeLayout rootLayout;

	public MsgFilePaths photoPaths;
	private ISessionInstance sessionInstance;
	private RelativeLayout talkBackground;
	private TextView talkInfoText;
	private ImageView talkVolumeImage;
	private ChatGroupMessage currentMessage2;
	public IWalkieTalkieInstance walkieTalkie;
	public UploadTask chatModel;

	ImageView clipLeftImage;
	UploadTaskCreator messageSender = new UploadTaskCreator();
	private long lastRefreshTime = 0;
	public TimestampHolder selectionState = new TimestampHolder();
	public boolean destroyed = false;
	private Timer refreshTimer;
	public boolean autoScroll = true;
	private TextView editTitleText;
	private RelativeLayout attachLayout2;
	private Button deleteButton;
	private Button clearAllButton;
	private LinearLayout bottomLayout3;
	private RelativeLayout deleteButton2;
	private Button collectButton;
	public TextView friendStatusText;
	public TextView friendLandscapeStatusText;
	private RelativeLayout stickerTabLayout;
	private Button bottomButton;

	private UserProfile account;

	public static final String USERNAME_EXTRA = ChatListViewActivity.class
			.getName() + ".username";

	/**
	 * Runs on a worker thread. Each photo is published as soon as it is saved, so sending starts
	 * before the whole selection is processed.
	 */
	class PhotoLoadTask extends AsyncTaskBase<Bundle, MsgFilePaths, Boolean> {
		PhotoLoadTask() {
		}

		@Override
		protected void onProgressUpdate(Object[] msgFilePaths) {
			showPhoto((MsgFilePaths[]) msgFilePaths);
		}

		protected void showPhoto(MsgFilePaths... photoFilePath) {
			MsgFilePaths filePath = photoFilePath[0];
			Logger.log(ChatListViewActivity.TAG, "photo path = "
					+ filePath.voiceDirPath);
			if (("1".equals(ChatListViewActivity.this.albumType))
					|| ("3".equals(ChatListViewActivity.this.albumType))
					|| ("5".equals(ChatListViewActivity.this.albumType))) {
				// Every branch sends message type 2.
				if ("5".equals(ChatListViewActivity.this.albumType))
					ChatListViewActivity.this.sendPhotoMessage(2, filePath);
				else
					ChatListViewActivity.this.sendPhotoMessage(2, filePath);
			} else if ("2".equals(ChatListViewActivity.this.albumType))
				ChatListViewActivity.this.sendPhotoMessage(2, filePath);
		}

		@Override
		protected Boolean doInBackground(Bundle... params) {
			Bundle extra = params[0];
			if (("1".equals(ChatListViewActivity.this.albumType))
					|| ("3".equals(ChatListViewActivity.this.albumType))
					|| ("5".equals(ChatListViewActivity.this.albumType))) {
				ArrayList<AlbumData> selectPathLst = extra
						.getParcelableArrayList("datas");
				// A missing "datas" list, or any other album type, sends nothing. The task still
				// returns true.
				if (selectPathLst != null) {
					Iterator<AlbumData> iterator = selectPathLst.iterator();
					while (iterator.hasNext()) {
						AlbumData albumData = (AlbumData) iterator.next();
						String sourcePath = albumData.filePath;
						// A new MsgFilePaths is made for each photo. The array passed to
						// publishProgress keeps this instance even after the field is replaced on
						// the next iteration.
						ChatListViewActivity.this.photoPaths = new MsgFilePaths();
						ChatListViewActivity.this.photoPaths.init();
						// Album types "1", "3" and "5" encrypt the source photo first and save
						// copies with the skip flag false.
						PhotoUtil.encryptPhotoFile(sourcePath,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths);
						boolean SkipSourceEncryptFile = false;
						// Height is passed before width. Both are 0 unless set elsewhere. A failed
						// save drops that photo without notice.
						if (PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight,
								ChatListViewActivity.imageWidth,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths,
								SkipSourceEncryptFile)) {
							publishProgress(new MsgFilePaths[] { ChatListViewActivity.this.photoPaths });
						}
					}
				}
			} else if ("2".equals(ChatListViewActivity.this.albumType)) {
				ArrayList<VisibleAlbumData> selectPathLst = extra
						.getParcelableArrayList("datas");
				if (selectPathLst != null) {
					Iterator<VisibleAlbumData> localIterator = selectPathLst
							.iterator();
					while (localIterator.hasNext()) {
						String sourcePath = ((VisibleAlbumData) localIterator.next()).filePath;
						ChatListViewActivity.this.photoPaths = new MsgFilePaths();
						ChatListViewActivity.this.photoPaths.init();
						// Type "2" uses the source path directly and sets the skip flag to true.
						ChatListViewActivity.this.photoPaths.imageDirPath = sourcePath;
						boolean SkipSourceEncryptFile = true;
						if (PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight,
								ChatListViewActivity.imageWidth,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths,
								SkipSourceEncryptFile)) {
							publishProgress(new MsgFilePaths[] { ChatListViewActivity.this.photoPaths });
						}
					}
				}

			}

			return Boolean.valueOf(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	public void cancelTalk() {
		layoutBottomBars(this.rootLayout);

		// destroyed is set before stopRecord runs. Resetting the tag to MODE_DEFAULT afterwards
		// lets the next press start a new talk.
		this.destroyed = true;

		stopRecord();

		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}

		this.stickerTabLayout.setTag(MODE_DEFAULT);
		this.selectionState = new TimestampHolder();
	}

	private void startVolumeTimer() {
		// The field is overwritten without cancelling an older timer, and cancelTalk cancels only
		// the latest one. Do not call this again before cancelTalk.
		this.refreshTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				ChatListViewActivity.this.uiHandler.sendEmptyMessage(43);
			}
		};
		// The task fires every 200 ms, five times a second, from the timer thread. Message 43
		// hands the work to uiHandler.
		this.refreshTimer.scheduleAtFixedRate(task, 0L, 200L);
	}

	private void resetTalkView() {
		this.talkVolumeImage.setImageResource(R.drawable.chat_talk_volume_0);
		this.talkBackground.setBackgroundResource(R.drawable.chat_talk_bj);
		this.talkInfoText.setText(getResources()
				.getString(R.string.Key_6083_talk));
	}

	private void startRecord(final ChatGroup chatGroup, ChatGroupMessage group) {
		this.destroyed = false;
		this.chatType = 0;
		this.autoScroll = true;

		this.currentMessage2 = group;

		this.chatModel = this.messageSender.createGroupUploadTask(chatGroup,
				group, (int) this.account.kexinId);

		WalkieTalkieRequest request = new WalkieTalkieRequest(
				this.chatModel, 0, group.id);
		WalkieTalkieManager.a(request);

		startVolumeTimer();
	}

	public void stopRecord() {
		int recordTime = 0;
		if (this.walkieTalkie != null) {
			recordTime = this.walkieTalkie.WTStopRecord();
		}

		if (this.chatModel != null) {
			MessageDispatcher.sendLengthWithId(this.chatModel.localId,
					recordTime);
			// chatType is copied into createdTime, and recordTime into contentLength. recordTime
			// stays 0 when no walkieTalkie is set.
			this.chatModel.createdTime = this.chatType;
			this.chatModel.contentLength = recordTime;
		}

		// Only a chatType above 1000 takes the finish path. startRecord resets chatType to 0, so
		// it must be raised before this call or the message row is deleted.
		if (this.chatType > 1000) {
			finishRecord();
		} else {
			discardRecord();
		}
	}

	private void finishRecord() {
		logRecordDuration(this.chatType);
		if (this.uiHandler != null)
			this.uiHandler.sendEmptyMessage(11);
	}

	private void logRecordDuration(int recordTime) {
		// The value written to column "data3" is chatType, not the record time. currentMessage2
		// must be non-null here.
		ChatGroupMessageTableOperation.updateFieldById(this,
				this.currentMessage2.id, recordTime, "data3");
	}

	/**
	 * The stored message row is deleted, but chatModel is still submitted for upload.
	 */
	private void discardRecord() {
		notifyRecordStop();

		if (this.messageSender != null) {
			this.messageSender.submitUploadTask(this.chatModel);
		}

		if (this.uiHandler != null) {
			this.uiHandler.sendEmptyMessage(28);
			this.uiHandler.sendEmptyMessage(11);
		}
	}

	private void notifyRecordStop() {
		if (this.currentMessage2 != null) {
			ChatGroupMessageTableOperation.deleteMessageById(
					this.currentMessage2.id, this);
		}
	}

	private void setupTalkTouch() {
		this.stickerTabLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					ChatListViewActivity.this.talkBackground
							.setBackgroundResource(R.drawable.chat_talk_click_bj);

					// The tag is unboxed, so it must already hold an Integer before the first
					// touch, or this throws. MODE_DEFAULT (0) means no talk is in progress, and
					// only then does a press send the group message.
					if (((Integer) ChatListViewActivity.this.stickerTabLayout
							.getTag()).intValue() == ChatListViewActivity.MODE_DEFAULT) {
						ChatListViewActivity.this.talkInfoText
								.setText(ChatListViewActivity.this
										.getResources()
										.getString(
												R.string.Key_6085_stop_talk_2));

						ChatListViewActivity.this.sendGroupMessage();
					}

					ChatListViewActivity.this.lastRefreshTime = new Date()
							.getTime();

					break;
				case MotionEvent.ACTION_UP:

					long now = new Date().getTime();

					// A press held for more than 2000 ms ends the talk on release.
					if (now - ChatListViewActivity.this.lastRefreshTime > 2000) {
						ChatListViewActivity.this.cancelTalk();
					} else {
						// A short first press sets the tag to FLAG_ENABLED and leaves the talk
						// running. The next short release, with the tag now at least 1, ends it.
						if (ChatListViewActivity.FLAG_ENABLED.intValue() <= ((Integer) ChatListViewActivity.this.stickerTabLayout
								.getTag()).intValue()) {
							ChatListViewActivity.this.cancelTalk();
						} else {
							ChatListViewActivity.this.stickerTabLayout
									.setTag(ChatListViewActivity.FLAG_ENABLED);
							ChatListViewActivity.this.talkInfoText
									.setText(ChatListViewActivity.this
											.getResources()
											.getString(
													R.string.Key_6084_stop_talk_1));
						}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	private int getVoiceVolume() {
		// This cast fails unless walkieTalkie is a WalkieTalkieInstance, and it throws if
		// walkieTalkie is null. A stream id of 0 or below yields volume 0.
		long streamId = ((WalkieTalkieInstance) this.walkieTalkie).WTStreamId;
		int volume = 0;

		if (streamId > 0L) {
			volume = this.sessionInstance.GetVoiceVolume(streamId);
			Log.i(TAG, "volumeLevel = " + volume);
		}

		return volume;
	}

	private int getVolumeIcon(int volume) {
		int volumeIcon = R.drawable.chat_talk_volume_0;
		// Levels 0 to 10 each map to their own icon. Any other value falls back to the level-0
		// icon.
		switch (volume) {
		case 0:
			volumeIcon = R.drawable.chat_talk_volume_0;
			break;
		case 1:
			volumeIcon = R.drawable.chat_talk_volume_1;
			break;
		case 2:
			volumeIcon = R.drawable.chat_talk_volume_2;
			break;
		case 3:
			volumeIcon = R.drawable.chat_talk_volume_3;
			break;
		case 4:
			volumeIcon = R.drawable.chat_talk_volume_4;
			break;
		case 5:
			volumeIcon = R.drawable.chat_talk_volume_5;
			break;
		case 6:
			volumeIcon = R.drawable.chat_talk_volume_6;
			break;
		case 7:
			volumeIcon = R.drawable.chat_talk_volume_7;
			break;
		case 8:
			volumeIcon = R.drawable.chat_talk_volume_8;
			break;
		case 9:
			volumeIcon = R.drawable.chat_talk_volume_9;
			break;
		case 10:
			volumeIcon = R.drawable.chat_talk_volume_10;
		}

		return volumeIcon;
	}

	private void confirmExit() {
		// While read-delete is active, leaving needs confirmation. Cancel keeps the activity open.
		if (ReadDeleteTracker.isReadDeleteActive()) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(getString(R.string.Key_6668_2_sec_delete));
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// -1 is Activity.RESULT_OK.
					ChatListViewActivity.this.setResult(-1);
					ChatListViewActivity.this.finish();
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
		} else {
			setResult(-1);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK. It is consumed here so that Back always goes through
		// confirmExit.
		if (4 == keyCode) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
