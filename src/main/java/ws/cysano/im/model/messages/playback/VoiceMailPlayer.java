/*
 * Plays decrypted voice-mail audio inside a chat list and keeps the matching row's seek bar and
 * time label in step. playFile decrypts the file into a temp path once, then resets and prepares
 * the shared MediaPlayer, and onPrepared starts it unless isStopped is set. A one-second Timer
 * posts ticks to progressHandler, which updates the visible row whose message id equals
 * emojiPanel.startTime. onCompletion posts a finish message that resets that row and replaces
 * emojiPanel. The static isStopped flag gates both the ticks and auto-start, and release must be
 * called to end the timer thread and free the player.
 */
package ws.cysano.im.model.messages.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class VoiceMailPlayer implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener {
	public MediaPlayer mediaPlayer;
	private Timer progressTimer = new Timer();
	/**
	 * Static, so every instance shares it. It starts true, so no progress ticks are posted before
	 * the first play.
	 */
	public static boolean isStopped = true;
	private ListView listView;
	private ChatListViewActivity chatActivity;
	public boolean isReady = false;

	/**
	 * Listeners are registered before the timer starts. If creating the MediaPlayer throws, the
	 * error is logged and mediaPlayer stays null, which the tick task and stopPlayback check for.
	 */
	public VoiceMailPlayer(ChatListViewActivity chatActivity, ListView listView) {
		super();
		this.listView = listView;
		this.chatActivity = chatActivity;
		try {
			this.mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
		startProgressTimer();
	}

	private void startProgressTimer() {
		// The first run is immediate, then one every 1000 ms on the Timer's own thread, not the UI
		// thread.
		progressTimer.schedule(progressTask, 0, 1000);
	}

	TimerTask progressTask = new TimerTask() {
		@Override
		public void run() {
			// Locks on the player, the same monitor release uses, so a tick cannot run while
			// release is nulling mediaPlayer and chatActivity.
			synchronized (VoiceMailPlayer.this) {
				// Ticks are sent only while not stopped and while chatMode is 10. Message 0 is
				// posted whether or not the player is currently playing, so a paused player still
				// refreshes the row.
				if (chatActivity != null && mediaPlayer != null && !isStopped
						&& chatActivity.chatMode == 10
						) {
					if (mediaPlayer.isPlaying()) {
						progressHandler.sendEmptyMessage(0);
					} else {
						progressHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	};

	// what == 1: playback finished, otherwise: update progress
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler is bound to the looper of the thread that created the
			// player, so these view updates run there rather than on the Timer thread.
			if (1 == msg.what) {
				resetProgressViews();
			} else if (mediaPlayer != null) {
				int currentPosition = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				// A zero or negative duration is skipped, which keeps updateProgress from dividing
				// by zero. The tick where the position equals the duration is also skipped,
				// leaving the end state to the completion reset.
				if (duration > 0) {
					if (currentPosition != duration) {
						updateProgress(currentPosition, duration);
					}
				}
			}
		}

	};

	/**
	 * Stores the position in emojiPanel.lastUpdateTime. For the visible received row (isSelf 0)
	 * whose message id matches emojiPanel.startTime, it sets the seek bar percent, hides the tip
	 * and shows the elapsed time.
	 */
	private void updateProgress(int currentPosition, int duration) {

		chatActivity.emojiPanel.lastUpdateTime = currentPosition;

		long idActivated = chatActivity.emojiPanel.startTime;
		View mView;
		ChatItemViewHolder mViewHolder;
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int lastListItemPosition = listView.getLastVisiblePosition();

		// Child views are indexed from 0 at the first visible row, so the loop spans last minus
		// first inclusive; visible positions 12 to 15 give indexes 0 to 3.
		for (int index = 0; index <= (lastListItemPosition - firstListItemPosition); index++) {
			mView = listView.getChildAt(index);
			if (mView != null) {
				mViewHolder = (ChatItemViewHolder) mView.getTag();
				if (mViewHolder == null) {
					continue;
				}
				ChatGroupMessage mChatGroupMessage = (ChatGroupMessage) mViewHolder.contentLayout.getTag();
				if (mChatGroupMessage.id == idActivated) {
					if (mChatGroupMessage.isSelf == 0) {
						// Multiplying before dividing keeps integer precision: 4500 ms of 9000
						// gives 450000 / 9000 = 50.
						int progress = (currentPosition * 100) / duration;
						mViewHolder.voiceSeekBar.setProgress(progress);

						mViewHolder.voiceTipText.setVisibility(View.GONE);
						mViewHolder.voiceTimeText.setText(DateTimeUtil
								.formatDuration(currentPosition));

					}
				}
			}

		}

	}

	/**
	 * Runs on completion. For the matching received row it zeroes the bar, shows the play button,
	 * stops the player, asks the activity to refresh the played item and installs a new
	 * VoiceState, which ends the id match for later ticks.
	 */
	private void resetProgressViews() {
		if (chatActivity == null || chatActivity.emojiPanel == null || listView == null) {
			return;
		}

		long idActivated = chatActivity.emojiPanel.startTime;

		int firstListItemPosition = listView.getFirstVisiblePosition();
		int lastListItemPosition = listView.getLastVisiblePosition();

		for (int index = 0; index <= (lastListItemPosition - firstListItemPosition); index++) {
			View mView = listView.getChildAt(index);
			if (mView != null) {
				ChatItemViewHolder mViewHolder = (ChatItemViewHolder) mView.getTag();
				if (mViewHolder == null) {
					continue;
				}
				ChatGroupMessage mChatGroupMessage = (ChatGroupMessage) mViewHolder.contentLayout.getTag();
				if (mChatGroupMessage.id == idActivated) {
					if (mChatGroupMessage.isSelf == 0) {
						mViewHolder.voiceSeekBar.setProgress(0);
						mViewHolder.voiceTipText.setVisibility(View.GONE);

						mViewHolder.voicePlayButton.setVisibility(View.VISIBLE);
						chatActivity.emojiPanel.lastUpdateTime = 0;

						stopPlayback();
						chatActivity.refreshPlayedItem();
						chatActivity.emojiPanel = new VoiceState();
					}
				}
			}
		}

	}

	private boolean fileExists(String pathFileName) {
		File f = new File(pathFileName);
		return f.exists();
	}

	/**
	 * Clears isStopped before start so the next timer tick begins posting progress.
	 */
	public void startPlayback() {
		isStopped = false;
		mediaPlayer.start();
	}

	public void playFile(String path, int enumCryptoType) {
		if (StringUtil.isEmpty(path)) {
			return;
		}
		// Only the first "chat" in the path is replaced, so .../chat/x becomes .../chat/decTmp/x.
		String decFilePath = path.replaceFirst("chat", "chat/decTmp");

		// decrypt into the temp folder if not done yet

		if (!fileExists(decFilePath)) {
			FileUtil.ensureDirectory(StoragePaths.vmDecTmpDir);
			boolean ifCrypto = new LocalCrypto().decryptFile(path, decFilePath, enumCryptoType);
			if (!ifCrypto) {
				return;
			}
		}

		// Cleared before prepare so that onPrepared will start playback.
		isStopped = false;
		try {
			Logger.log("VoiceMailPlayer", "play path = " + path);
			// reset returns the player to the idle state, which setDataSource needs when a
			// previous file was loaded.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(decFilePath);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.log("VoiceMailPlayer", "IllegalArgumentException "+e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.log("VoiceMailPlayer", "IllegalStateException "+e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("VoiceMailPlayer", "IOException "+e.getLocalizedMessage());
		}
	}

	public void pause() {
		mediaPlayer.pause();
	}

	/**
	 * Setting isStopped stops the ticks and keeps a later onPrepared from auto-starting. A stopped
	 * MediaPlayer must be prepared again before it can start.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			isStopped = true;
			mediaPlayer.stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("mediaPlayer", "onPrepared");
		// isStopped is false here when playFile or startPlayback asked to play. The flag is then
		// cleared even if playback was not started.
		if (!isStopped) {
			mp.start();
			Log.e("mediaPlayer", "onPrepared start");
		}
		isStopped = false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("mediaPlayer", "onCompletion");
		// Posts message 1 instead of touching views here, so the reset runs through
		// progressHandler.
		progressHandler.sendEmptyMessage(1);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.e("onBufferingUpdate", "bufferingProgress = " + percent);
	}

	/**
	 * Cancels the timer, stops and frees the player, and drops the list and activity references
	 * under the same lock the tick task uses. A second call finds mediaPlayer null and does
	 * nothing.
	 */
	public void release() {
		synchronized (this) {
			if (mediaPlayer != null) {
				if (progressTimer != null) {
					progressTimer.cancel();
					progressTimer = null;
				}
				stopPlayback();

				mediaPlayer.release();
				mediaPlayer = null;

				listView = null;
				chatActivity = null;
			}
		}
	}
}
