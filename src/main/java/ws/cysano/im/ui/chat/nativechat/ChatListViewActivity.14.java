package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Iterator;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.state.AudioRouteHelper;
import ws.cysano.im.ui.chat.state.VoiceBubbleBinder;
import ws.cysano.im.ui.chat.state.VoiceProgressHandler;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Chat screen that turns fling, tap, pinch and menu-key input into select-mode and lock actions.
 * It also drives walkie-talkie voice playback in the message list and keeps the lock-timer choice.
 */
public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
        XListView.IXListViewListener {
    public static final String TAG = ChatListViewActivity.class.getSimpleName();

    public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";

    public int chatType2;

    public int chatMode;

    public long currentUserId;

    private ChatGroupMessageList messageList;
    public String fromActivity;

    public IWalkieTalkieInstance walkieTalkie;

    private PopupWindow copyPopup = null;

    private Callplan callPlan;

    private PhoneBean phoneBean;

    /** State kept per the currently-playing voice message. */
    public VoiceState voiceState = new VoiceState();

    public XListView listView;
    private RelativeLayout stickerTabLayout;

    // --- Lock timer UI ---
    private LinearLayout bottomLayout3;
    private int lockTime;
    private ImageView lockImage;
    private int lockLevel;
    private String lockCopyName;
    private String[] lockItems;
    private Button clipButton;
    private Button deleteButton;

    // --- Swipe-to-toggle-selection-mode support ---
    private long lastMessageTime;
    private boolean enableSwipe = true;
    public boolean isSelectMode = false;
    private View lastTouchedView = null;
    public ClickRightMenuRelativelayout rightMenuLayout;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showSoftInputDelayed();
        // lockItems must have an entry for every row position the popup offers.
        lockCopyName = lockItems[position];
        hideLockPopup();
        lockLevel = 1;
        lockImage.setImageResource(R.drawable.chat_lock_yellow_btn);
        // Positions 0 to 8 give 5, 15, 30, 60, 180, 720, 1440, 10080 and 43200. Any other position
        // keeps the previous lockTime, while the level and icon still change.
        switch (position) {
            case 0:
                lockTime = 5;
                break;
            case 1:
                lockTime = 15;
                break;
            case 2:
                lockTime = 30;
                break;
            case 3:
                lockTime = 60;
                break;
            case 4:
                lockTime = 180;
                break;
            case 5:
                lockTime = 720;
                break;
            case 6:
                lockTime = 1440;
                break;
            case 7:
                lockTime = 1440 * 7;
                break;
            case 8:
                lockTime = 1440 * 30;
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // In chat mode 10, swiping works only when enableSwipe is set and both phoneBean and
        // callPlan are present.
        if (chatMode == 10 && !(enableSwipe && phoneBean != null && callPlan != null)) {
            return false;
        }
        // Any non-empty fromActivity turns swipe handling off.
        if (fromActivity != null && !"".equals(fromActivity)) {
            return false;
        }
        // The first event can be null, so both are checked before use.
        if (e1 == null || e2 == null) {
            return false;
        }
        float disY = Math.abs(e1.getY() - e2.getY());
        // A leftward swipe of more than 60 px, with less than 60 px of vertical drift and speed
        // above 60, enters select mode. It never leaves it.
        if (e1.getX() - e2.getX() > 60.0F
                && disY < 60.0F
                && Math.abs(velocityX) > 60.0F) {
            if (!isSelectMode) {
                doSelectMode();
            }
            return false;
        }
        // A rightward swipe with the same limits leaves select mode, or closes the screen when not
        // in it.
        if (e2.getX() - e1.getX() > 60.0F
                && disY < 60.0F
                && Math.abs(velocityX) > 60.0F) {
            if (isSelectMode) {
                doSelectMode();
            }
            else {
                finish();
            }

            return false;
        }
        // Always returns false, so flings are never consumed here.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on the right menu toggles select mode either way. A tap on the list only leaves
        // select mode.
        if (lastTouchedView != null) {
            if (lastTouchedView == rightMenuLayout) {
                if (isSelectMode) {
                    doSelectMode();
                }
                else {
                    doSelectMode();
                }
            }
            else if (lastTouchedView == listView) {
                if (isSelectMode) {
                    doSelectMode();
                }
            }
        }
        return false;
    }

    /**
     * Rebinds the voice bubble of the currently selected voice item
     * when it is visible.
     */
    public void refreshVisibleTalkViews() {
        // getChildAt takes indexes relative to the first visible row. For example, first 12 and
        // last 17 give children 0 to 5. Rows without a view or holder are skipped.
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            // voiceState.startTime holds the id of the current voice message, and only that item
            // is rebound.
            if (msg.id == voiceState.startTime) {
                VoiceBubbleBinder.bindHeadsetIcon(holder, this.voiceState, msg, this);
            }
        }
    }

    /** Kick off playback of a tapped voice message; tap again to pause. */
    public void playVoiceMessage(ChatGroupMessage msg) {
        // Switching to another message: the old one must be stopped and its views reset before
        // line 241 replaces voiceState. The view loops find the old item through
        // voiceState.startTime.
        if (voiceState.startTime != msg.id) {
            Logger.log(
                    TAG,
                    "Now Playing talk voice item Id =" + voiceState.startTime + " ,click item Id=" + msg.id);
            // A startTime of 0 means no message is current, so there is nothing to stop.
            if (0L != voiceState.startTime) {
                walkieTalkie.WTStopVoice(voiceState.startTime);
                hidePlayingIndicators();
                if (voiceState.playing) {
                    updatePausedViews();
                }
                else {
                    updatePlayingViews();
                }
            }
            // A fresh state per message, with its last position at 0.
            voiceState = new VoiceState(msg.id, msg.jucoreMsgId, 0L);
        }

        long msgId = msg.id;
        if (voiceState.playing) {
            Logger.log(TAG, "chatTalkNowPlayingItem id = " + voiceState.startTime + "  **pause voice");
            // sharedPlaying is static, so it is shared across instances. It is cleared on pause
            // and on every stop path.
            VoiceState.sharedPlaying = false;
            walkieTalkie.WTPauseVoice(msgId);
            // Pausing pushes the last reported position, truncated to int, so the bubble shows
            // where playback stopped.
            VoiceProgressHandler.onVoiceProgress(msg, chatMode, (int) voiceState.lastUpdateTime, this);

        }
        else {
            Logger.log(TAG, "chatTalkNowPlayingItem id = " + voiceState.startTime + "  **play voice");
            VoiceState.sharedPlaying = true;

            // The route is applied before playback starts.
            prepareTalkPlayer();
            playVoice(msgId, msg.message);
        }
    }

    /** Plays the voice directly; submits a play request when that fails. */
    public void playVoice(long voiceId, String voicePath) {
        // When direct playback reports failure, a request of kind 2 carrying the path and id is
        // queued with WalkieTalkieManager instead.
        if (!walkieTalkie.WTPlayVoice(voiceId)) {
            WalkieTalkieRequest walkieTalkieRequest = new WalkieTalkieRequest(
                    2,
                    voicePath,
                    voiceId);
            WalkieTalkieManager.submitRequest(walkieTalkieRequest);

        }
    }

    /** Route audio (headset vs earpiece) for the active playback. */
    public void prepareTalkPlayer() {
        // Re-read on every play so the route follows whether a wired headset is plugged in right
        // now.
        voiceState.headsetOn = AudioRouteHelper.isWiredHeadsetOn2(this);
        AudioRouteHelper.applyVoiceRoute(voiceState, this);
    }

    /** Hides the playing indicator on every visible bubble. */
    public void hidePlayingIndicators() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            // isSelf == 1 selects the sender views. Any other value uses the peer views.
            if (1 == msg.isSelf) {
                holder.selfPlayingIndicator.setVisibility(View.GONE);
            }
            else {
                holder.peerPlayingIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the progress bar and duration text of the current voice item.
     */
    public void updatePlayingViews() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                if (1 == msg.isSelf) {
                    // A zero duration shows the idle view in place of a progress bar.
                    if (msg.fileTimeDuration != 0L) {
                        holder.selfVoiceIdleView.setVisibility(View.GONE);
                        holder.selfVoiceProgressBar.setVisibility(View.VISIBLE);
                        holder.selfVoiceProgressBar.setProgress(0);

                    }
                    else {
                        holder.selfVoiceProgressBar.setVisibility(View.GONE);
                        holder.selfVoiceIdleView.setVisibility(View.VISIBLE);
                    }
                    holder.selfVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));

                }
                else {

                    // Same split as in updatePlayProgress: flags other than 0 and 10 use the
                    // saved-voice views.
                    if ((0 != msg.requestSaveFlag) && (10 != msg.requestSaveFlag)) {
                        if (msg.fileTimeDuration != 0L) {
                            holder.savedVoiceProgressBar.setVisibility(View.VISIBLE);
                            holder.savedVoiceProgressBar.setProgress(0);
                        }
                        else {
                            holder.savedVoiceProgressBar.setVisibility(View.GONE);
                        }
                        holder.savedVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));

                    }
                    else {
                        if (msg.fileTimeDuration != 0L) {

                            holder.peerVoiceProgressBar.setVisibility(View.VISIBLE);
                            holder.peerVoiceProgressBar.setProgress(0);
                            holder.peerVoiceIdleView.setVisibility(View.GONE);
                        }
                        else {
                            holder.peerVoiceProgressBar.setVisibility(View.GONE);
                            holder.peerVoiceIdleView.setVisibility(View.VISIBLE);
                        }

                        if (104 == msg.messageType) {
                            // The cast applies before the multiply, so this is int arithmetic. For
                            // message type 104 the duration is scaled by 1000 before formatting,
                            // and any value above 2147483 overflows.
                            holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration * 1000));
                        }
                        else {
                            holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));
                        }
                    }

                }
            }
        }
    }

    /**
     * Toggles the playing state of the current voice item and rebinds
     * its voice bubble and speaker icon.
     */
    public void refreshPlayedItem() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();

        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                // The toggle happens only when the current item is among the visible children. It
                // runs once for each visible child that carries the same id.
                voiceState.togglePlaying();
                VoiceBubbleBinder.bindVoiceBubble(holder, this.voiceState, msg, this);
                VoiceBubbleBinder.bindSpeakerIcon(holder, this.voiceState, msg, this);

            }
        }
    }

    /**
     * Toggles the playing state of the current voice item and rebinds
     * its duration views.
     */
    public void updatePausedViews() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                voiceState.togglePlaying();
                VoiceBubbleBinder.bindVoiceDuration(holder, this.voiceState, msg, this);

            }
        }
    }

    /**
     * Updates the progress bar and time of the playing voice item and
     * stops playback once the end is reached.
     */
    public void updatePlayProgress(int progress) {

        if (null == voiceState || null == listView) {
            return;
        }

        long progressId = voiceState.startTime;
        Logger.log(TAG, "updateTalkPlayProgressBarAndTime begin id = " + progressId + " progress=" + progress);

        boolean updated = false;

        // Stored before the view loop so a later pause (line 249) can report the position even
        // when the item has scrolled off screen.
        voiceState.lastUpdateTime = progress;

        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();

        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();

            if (holder == null) {
                continue;
            }

            ChatGroupMessage cgm = (ChatGroupMessage) holder.messageLayout.getTag();
            // Falls back to the secondary layout's tag when the primary one holds no message.
            if (cgm == null) {
                cgm = (ChatGroupMessage) holder.secondaryMessageLayout.getTag();
            }

            if (cgm.id != progressId) {
                continue;
            }

            if (1 == cgm.isSelf) {// sender
                Logger.log(TAG, "sender talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration
                        + " cgm.fileProgress=" + cgm.fileProgress);
                holder.selfVoiceProgressBar.setVisibility(View.VISIBLE);
                holder.selfVoiceIdleView.setVisibility(View.GONE);
                if (-2 == cgm.fileProgress) {

                }
                if (cgm.fileTimeDuration > 0L) {
                    // Integer percentage, for example progress 4500 with duration 9000 gives 50.
                    // progress * 100 overflows int once progress passes 21474836.
                    int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
                    holder.selfVoiceProgressBar.setProgress(progressPercentage);
                }

                holder.selfVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));
                updated = true;

                // Completion when progress reaches the duration. A sender item with zero duration
                // completes on its first update, since any progress >= 0.
                if (progress >= cgm.fileTimeDuration) {
                    // voice message play completion.
                    VoiceState.sharedPlaying = false;
                    voiceState.lastUpdateTime = 0;
                    walkieTalkie.WTStopVoice(progressId);

                    // Stop the engine and rebind the item before line 488 replaces the state,
                    // because refreshPlayedItem finds the item by voiceState.startTime and would
                    // match nothing on a fresh state.
                    holder.selfVoiceProgressBar.setProgress(0);
                    refreshPlayedItem();
                    voiceState = new VoiceState();
                    updated = true;
                }

            }
            else {// receiver
                Logger.log(TAG, "receiver talk voice item update cgm.fileTimeDuration = "
                        + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);

                // requestSaveFlag values other than 0 and 10 use the saved-voice views. Values 0
                // and 10 use the peer views.
                if ((0 != cgm.requestSaveFlag) && (10 != cgm.requestSaveFlag)) {
                    updateReceiverProgress(cgm, holder, progress, progressId);
                    updated = true;
                }
                else {

                    if (cgm.fileTimeDuration > 0L) {
                        holder.peerVoiceProgressBar.setVisibility(View.VISIBLE);
                        holder.peerVoiceIdleView.setVisibility(View.GONE);
                    }

                    if (-2 == cgm.fileProgress) {

                    }
                    holder.peerVoiceTimeText.setVisibility(View.VISIBLE);
                    holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));
                    updated = true;

                    if (cgm.fileTimeDuration > 0L) {
                        int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
                        Logger.log(TAG, "id = " + progressId + " progressPercentage = " + progressPercentage
                                + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
                        holder.peerVoiceProgressBar.setProgress(progressPercentage);
                        VoiceProgressHandler.onVoiceProgress(cgm, chatMode, progress, this);
                        updated = true;

                        // Unlike the sender branch, this check sits inside the duration > 0 test,
                        // so a zero-duration receiver item never completes from here.
                        if (progress >= cgm.fileTimeDuration) {

                            Logger.log(TAG, "receive progressbar stop");
                            // voice message play completion.
                            VoiceState.sharedPlaying = false;
                            voiceState.lastUpdateTime = 0;
                            walkieTalkie.WTStopVoice(progressId);

                            holder.peerVoiceProgressBar.setProgress(0);

                            // Only receiver items with requestSaveFlag 0 or 10 are marked read and
                            // deleted remotely on completion. Saved items, handled in
                            // updateReceiverProgress, only stop.
                            VoiceProgressHandler.markVoiceRead(cgm, this);
                            refreshPlayedItem();
                            voiceState = new VoiceState();
                            VoiceProgressHandler.deleteVoiceRemotely(cgm, this);
                            updated = true;

                        }
                    }
                }
            }
        }

        // Only runs when no visible child matched progressId. The item is then searched in
        // messageList so playback still stops at its end. The loop stops after the first message
        // with that id.
        if (updated == false) {
            // item not visible, need update anyway...

            Iterator<ChatGroupMessage> iter = messageList.iterator();
            while (iter.hasNext()) {
                ChatGroupMessage cgm = iter.next();

                if (cgm.id != progressId) {
                    continue;
                }

                if (1 == cgm.isSelf) {// sender
                    if (progress >= cgm.fileTimeDuration) {
                        Logger.log(TAG, "send progressbar stop,not visible");
                        stopPlaying(progressId);

                    }
                }
                else {// receiver
                    if (cgm.fileTimeDuration > 0L) {
                        VoiceProgressHandler.onVoiceProgress(cgm, chatMode, progress, this);
                        // An off-screen receiver item with zero duration never reaches this check,
                        // so its playback is not stopped here.
                        if (progress >= cgm.fileTimeDuration) {
                            if ((0 != cgm.requestSaveFlag) && (10 != cgm.requestSaveFlag)) {
                                Logger.log(TAG, "receive middle progressbar stop,not visible");
                                stopPlaying(progressId);
                            }
                            else {
                                Logger.log(TAG, "receive progressbar stop,not visible");
                                stopPlaying(progressId);
                                VoiceProgressHandler.markVoiceRead(cgm, this);
                                VoiceProgressHandler.deleteVoiceRemotely(cgm, this);
                            }
                        }
                    }
                }

                break;
            }
        }

    }

    /**
     * Ends playback without touching any views. It is used when the item is not on screen.
     */
    public void stopPlaying(long progressId) {
        VoiceState.sharedPlaying = false;
        voiceState.lastUpdateTime = 0;
        walkieTalkie.WTStopVoice(progressId);
        voiceState = new VoiceState();

    }

    /**
     * Update receiver progress
     */
    private void updateReceiverProgress(ChatGroupMessage cgm, ChatItemViewHolder holder, int progress, long progressId) {

        // Saved-voice variant of the receiver path. It neither reports progress to
        // VoiceProgressHandler nor marks the message read or deletes it.
        if (cgm.fileTimeDuration > 0L) {
            holder.savedVoiceProgressBar.setVisibility(View.VISIBLE);
        }

        if (-2 == cgm.fileProgress) {

        }
        holder.savedVoiceTimeText.setVisibility(View.VISIBLE);
        holder.savedVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));

        if (cgm.fileTimeDuration > 0L) {
            int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
            Logger.log(TAG, "id = " + progressId + " progressPercentage = " + progressPercentage
                    + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
            holder.savedVoiceProgressBar.setProgress(progressPercentage);

            if (progress >= cgm.fileTimeDuration) {
                Logger.log(TAG, "receive progressbar stop");
                // voice message play completion.
                VoiceState.sharedPlaying = false;
                voiceState.lastUpdateTime = 0;
                walkieTalkie.WTStopVoice(progressId);

                holder.savedVoiceProgressBar.setProgress(0);
                // Must run before line 625, because refreshPlayedItem matches the item on the old
                // startTime.
                refreshPlayedItem();
                voiceState = new VoiceState();

            }
        }
    }

    /** Shows the clicked gift background on the visible item of the given message. */
    public void highlightGift(ChatGroupMessage message) {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == message.id) {
                holder.giftImage.setBackgroundResource(R.drawable.chat_gift_click);
            }
        }
    }

    public ScaleGestureDetector scaleDetector;

    public void setupScaleDetector() {
        // Created once; later calls keep the existing detector.
        if (scaleDetector == null)
            scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.i("scaleDetector Factor", detector.getScaleFactor() + "");
                    // getScaleFactor is the ratio since the previous scale event, so only a sharp
                    // pinch inside one event drops below 0.58. Each such event starts another
                    // LockoutActivity.
                    if (detector.getScaleFactor() < 0.58) {
                        Intent intent = new Intent(ChatListViewActivity.this, LockoutActivity.class);
                        ChatListViewActivity.this.startActivity(intent);
                    }
                    return super.onScale(detector);
                }

            });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles select mode and is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            doSelectMode();
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean editable = false;

    @Override
    public void onRefresh() {
        // editable blocks repeated pull-to-refresh triggers. Nothing here sets it back to false.
        // Message 41 is posted after 200 ms.
        if (editable == false && uiHandler != null) {
            editable = true;
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(41);

                }
            }, 200);
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Ends both the refresh and load-more indicators and stamps the refresh time.
     */
    private void refreshList2() {

        listView.stopRefresh();
        listView.stopLoadMore();
        listView.updateRefreshTime();
    }

    private RelativeLayout talkBackground;
    private TextView talkInfoText;
    private TextView nameText;
    private ImageView talkVolumeImage;

    /** Build the talkie overlay on first use and wire up the per-state views. */
    private void initTalkLayout() {
        // Runs its body only once, while talkBackground is still unset.
        if (null == talkBackground) {
            talkBackground = (RelativeLayout) findViewById(R.id.chat_talk_background);
            // A square overlay whose side is space_130 + space_8, placed space_21 below the top
            // and centered horizontally.
            int talkBackgroundHeight = getResources()
                    .getDimensionPixelSize(R.dimen.space_130)
                    + getResources().getDimensionPixelSize(R.dimen.space_8);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(talkBackgroundHeight, talkBackgroundHeight);
            rlp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.space_21), 0, 0);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            talkBackground.setLayoutParams(rlp);
            talkInfoText = (TextView) findViewById(R.id.chat_talk_info_textview);
            nameText = (TextView) findViewById(R.id.talk_time);
            talkVolumeImage = (ImageView) findViewById(R.id.talk_volum_imageview);

            setupTalkTouch();
            // stickerTabLayout must already be set, or this throws.
            stickerTabLayout.setTag(Integer.valueOf(0));
            resetTalkView();
        }

    }

}
