package ws.cysano.im.ui.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.message.GroupSystemMessageSender;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceBubbleBinder;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The rows of the chat screen's message list. Each row shows the message time, the bubble of a
 * sent message on the right or of a received one on the left (text with emoji, picture, voice,
 * sticker or file), and the send state of our own messages (sending, failed with resend and
 * cancel, delivered, read). Notices (read alerts, private number notices, circle messages) are
 * shown in the middle. In multi-select mode each row gets a check box, and a tap on the row
 * (handled by the list) toggles it.
 * <p>
 * The bubble views carry the row's ChatGroupMessage as their tag and send clicks and long
 * clicks to the chat screen's listeners, which tell the views apart by their ids.
 */
public class ChatListAdapter extends BaseAdapter {
    private static final String TAG = "ChatListAdapter";

    /** Message id to its transfer state (-1 while a download is being prepared). */
    public static Map<Long, Integer> downloadingMap = new ConcurrentHashMap<Long, Integer>();

    /** Message id to the progress (0 to 100) of its upload or download. */
    public Map<Long, Integer> progressMap = new ConcurrentHashMap<Long, Integer>();
    /** Ids of the messages found by a search; the row offers stepping to the previous match. */
    public Set<Long> searchIds = Collections.synchronizedSet(new HashSet<Long>());
    /** Ids of the messages whose save request was answered; the row offers going back to it. */
    public Set<Long> requestSaveIds = Collections.synchronizedSet(new HashSet<Long>());

    private ChatListViewActivity activity;
    private ChatGroupMessageList messages;
    private final Handler handler;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private final int chatMode;
    private final int thumbSize;
    private final StickerPhotoLoader stickerLoader;

    private boolean multiSelect = false;
    private boolean allSelected = false;
    private ConcurrentHashMap<Long, ChatGroupMessage> selectedMessages = new ConcurrentHashMap<Long, ChatGroupMessage>();
    private String keyword;
    private String displayName;

    public ChatListAdapter(ChatListViewActivity activity, ChatGroupMessageList messages, Handler handler,
            View.OnClickListener clickListener, int chatMode, int imageWidth, int imageHeight,
            View.OnLongClickListener longClickListener, KexinApp kexinApp, StickerPhotoLoader stickerLoader) {
        this.activity = activity;
        this.messages = messages;
        this.handler = handler;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.chatMode = chatMode;
        int shortSide = Math.min(imageWidth, imageHeight);
        this.thumbSize = shortSide > 0 ? shortSide / 3 : 200;
        this.stickerLoader = stickerLoader;
    }

    public void setMessages(ChatGroupMessageList messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public ChatGroupMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    // ----------------------------------------------------------- selection

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isSelectMode() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /**
     * Whether every message is selected; the chat fills or replaces the selection itself.
     */
    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public ConcurrentHashMap<Long, ChatGroupMessage> getSelectedMessages() {
        return selectedMessages;
    }

    public void setSelectedMessages(ConcurrentHashMap<Long, ChatGroupMessage> selectedMessages) {
        this.selectedMessages = selectedMessages;
    }

    /** Text marked in the text messages, for example the name of a private number. */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /** Name shown over received messages of SMS and private-number chats. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Lets go of the screen: no more clicks are forwarded.
     */
    public void detach() {
        activity = null;
        clickListener = null;
        longClickListener = null;
        if (stickerLoader != null) {
            stickerLoader.pause();
        }
    }

    /**
     * Marks a received message as not yet read (the dot beside its bubble).
     */
    public static void markUnread(ChatGroupMessage message, ChatItemViewHolder holder, Context context) {
        if (holder.statusView != null && 0 == message.isSelf && -2 == message.isReadedFlag) {
            holder.statusView.setImageResource(R.drawable.navigation_dot_on);
            holder.statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on the bubble of a friend's destroy-after-reading message (lock level 2, of the types
     * the chat's scheduleLockMessage takes) hands it to the chat: kept in deleteOnReadSet (deleted
     * when the chat is left), marked read (handler message 22) and shown (26), and destroyed after
     * the two seconds that ReadDeleteTracker and the chat's exit warning name. The tap then goes
     * on to the chat's own listener.
     */
    private final View.OnClickListener readDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatGroupMessage message = (ChatGroupMessage) v.getTag();
            if (activity != null && 0 == message.isSelf && 2 == message.lockLevel
                    && (0 == message.messageType || 17 == message.messageType || 2 == message.messageType)) {
                ChatListViewActivity.deleteOnReadSet.put(message.jucoreMsgId, message.messageType);
                for (int what : new int[] { 22, 26 }) {
                    Message msg = handler.obtainMessage(what);
                    Bundle data = new Bundle();
                    data.putSerializable("cgm", message);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                activity.scheduleLockMessage(message, 2);
            }
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };

    // ----------------------------------------------------------- rows

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItemViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ChatItemViewHolder)) {
            holder = new ChatItemViewHolder();
            convertView = buildRow(parent.getContext(), holder);
            convertView.setTag(holder);
        } else {
            holder = (ChatItemViewHolder) convertView.getTag();
        }
        ChatGroupMessage message = getItem(position);
        ChatGroupMessage previous = position > 0 ? getItem(position - 1) : null;
        bind(parent.getContext(), holder, message, previous);
        return convertView;
    }

    private View buildRow(Context context, ChatItemViewHolder h) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(8, 4, 8, 4);

        h.dateText = new TextView(context);
        h.dateText.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(h.dateText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        h.noticeLayout = new RelativeLayout(context);
        h.contentText = new TextView(context);
        h.contentText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centered.addRule(RelativeLayout.CENTER_HORIZONTAL);
        h.noticeLayout.addView(h.contentText, centered);
        root.addView(h.noticeLayout);

        h.itemLayout = new RelativeLayout(context);
        root.addView(h.itemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        h.selectCheckBox = new CheckBox(context);
        h.selectCheckBox.setId(R.id.chat_delete_checkbox);
        h.selectCheckBox.setFocusable(false);
        h.selectCheckBox.setClickable(false);
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL);
        h.itemLayout.addView(h.selectCheckBox, checkParams);

        // the bubble and the state views beside it
        h.contentLayout = new RelativeLayout(context);
        h.itemLayout.addView(h.contentLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        h.centerLayout = new RelativeLayout(context);
        h.centerLayout.addView(line);
        h.contentLayout.addView(h.centerLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // state views left of a sent bubble
        h.sendingLayout = new RelativeLayout(context);
        h.progressBar = new ProgressBar(context);
        h.sendingText = new TextView(context);
        h.sendingLayout.addView(h.progressBar, new RelativeLayout.LayoutParams(32, 32));
        h.failedLayout = new RelativeLayout(context);
        LinearLayout failedLine = new LinearLayout(context);
        h.failedText = new TextView(context);
        h.failedText.setId(R.id.chat_item_failed_textview);
        h.failedText.setText("!");
        h.failedText.setTextColor(Color.RED);
        h.cancelButton = new Button(context);
        h.cancelButton.setId(R.id.chat_item_cancel);
        failedLine.addView(h.failedText);
        failedLine.addView(h.cancelButton);
        h.failedLayout.addView(failedLine);
        h.statusView = new ImageView(context);
        h.statusButton = new Button(context);
        h.statusButton.setVisibility(View.GONE);
        line.addView(h.sendingLayout);
        line.addView(h.failedLayout);

        h.messageLayout = new RelativeLayout(context);
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(12, 8, 12, 8);
        h.messageLayout.addView(bubble);
        line.addView(h.messageLayout);
        line.addView(h.statusView);
        // MessageViewUpdater places the status button with RelativeLayout rules
        RelativeLayout statusHolder = new RelativeLayout(context);
        statusHolder.addView(h.statusButton);
        line.addView(statusHolder);

        h.nameText = new TextView(context);
        bubble.addView(h.nameText);
        h.messageText = new TextView(context);
        bubble.addView(h.messageText);
        h.mediaImage = new ImageView(context);
        bubble.addView(h.mediaImage);
        h.detailText = new TextView(context);
        bubble.addView(h.detailText);
        // a friend's place: the way there on the route screen
        h.leftLocationLayout = new RelativeLayout(context);
        h.leftLocationLayout.setId(R.id.chat_item_receive_message_right_btn);
        ImageView route = new ImageView(context);
        route.setImageResource(android.R.drawable.ic_menu_directions);
        h.leftLocationLayout.addView(route);
        bubble.addView(h.leftLocationLayout);
        h.giftImage = new ImageView(context);
        bubble.addView(h.giftImage);

        // voice: sent (self), received and pending (save request) variants
        h.voiceLayout = new RelativeLayout(context);
        LinearLayout voiceLine = new LinearLayout(context);
        voiceLine.setGravity(Gravity.CENTER_VERTICAL);
        h.voiceLayout.addView(voiceLine);
        bubble.addView(h.voiceLayout);
        h.selfSoundIcon = addImage(context, voiceLine);
        h.receivedSoundIcon = addImage(context, voiceLine);
        h.pendingSoundIcon = addImage(context, voiceLine);
        h.selfVoiceProgress = addSeekBar(context, voiceLine);
        h.receivedVoiceProgress = addSeekBar(context, voiceLine);
        h.pendingVoiceProgress = addSeekBar(context, voiceLine);
        h.selfVoiceProgressBar = h.selfVoiceProgress;
        h.peerVoiceProgressBar = h.receivedVoiceProgress;
        h.savedVoiceProgressBar = h.pendingVoiceProgress;
        h.voiceSeekBar = h.receivedVoiceProgress;
        h.talkSeekBar = h.selfVoiceProgress;
        h.selfNoDurationView = addImage(context, voiceLine);
        h.receivedNoDurationView = addImage(context, voiceLine);
        h.selfVoiceIdleView = h.selfNoDurationView;
        h.peerVoiceIdleView = h.receivedNoDurationView;
        h.selfDurationText = addText(context, voiceLine);
        h.receivedDurationText = addText(context, voiceLine);
        h.pendingDurationText = addText(context, voiceLine);
        h.selfVoiceTimeText = h.selfDurationText;
        h.peerVoiceTimeText = h.receivedDurationText;
        h.savedVoiceTimeText = h.pendingDurationText;
        h.voiceTimeText = h.receivedDurationText;
        h.selfSpeakerIcon = addImage(context, voiceLine);
        h.receivedSpeakerIcon = addImage(context, voiceLine);
        h.selfReadMark = addImage(context, voiceLine);
        h.selfPlayingIndicator = h.selfSpeakerIcon;
        h.peerPlayingIndicator = h.receivedSpeakerIcon;
        h.voicePlayButton = h.cancelButton;
        h.talkStatusLayout = h.voiceLayout;
        h.talkStatusImage = h.selfReadMark;
        h.talkLoadingBar = h.progressBar;
        h.talkPendingText = h.pendingDurationText;
        h.recordTimeText = h.selfDurationText;
        h.voiceTipText = h.detailText;
        h.downloadStatusText = h.detailText;

        // transfer progress
        h.uploadProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        h.uploadProgressBar.setMax(100);
        bubble.addView(h.uploadProgressBar);
        h.downloadProgressBar = h.uploadProgressBar;

        // stepping through search matches, going back to an answered save request
        h.selfSearchNextView = new TextView(context);
        h.selfSearchNextView.setId(R.id.chat_item_search_btn);
        h.friendSearchNextButton = new Button(context);
        h.friendSearchNextButton.setId(R.id.chat_item_receive_back_btn);
        h.requestSaveBackText = new TextView(context);
        h.requestSaveBackText.setId(R.id.chat_item_back_request_save_btn);
        bubble.addView(h.selfSearchNextView);
        bubble.addView(h.friendSearchNextButton);
        bubble.addView(h.requestSaveBackText);

        // a friend's save request: agree or ignore it; an agreed request: save; back to the original
        LinearLayout requestLine = new LinearLayout(context);
        h.acceptButton = new Button(context);
        h.acceptButton.setId(R.id.chat_item_receive_middle_message_bottom_agree_button);
        h.acceptButton.setText(R.string.ok);
        h.rejectButton = new Button(context);
        h.rejectButton.setId(R.id.chat_item_receive_middle_message_bottom_ignore_button);
        h.rejectButton.setText(R.string.cancel);
        h.imageButton = new Button(context);
        h.imageButton.setId(R.id.chat_item_receive_middle_message_bottom_save_button);
        h.imageButton.setText(R.string.save);
        h.leftImageLayout = new RelativeLayout(context);
        h.leftImageLayout.setId(R.id.chat_item_receive_middle_img_back_relativelayout);
        h.leftImage = new ImageView(context);
        h.leftImage.setImageResource(android.R.drawable.ic_menu_revert);
        h.leftImageLayout.addView(h.leftImage);
        requestLine.addView(h.acceptButton);
        requestLine.addView(h.rejectButton);
        requestLine.addView(h.imageButton);
        requestLine.addView(h.leftImageLayout);
        h.rightNoticeLayout = new RelativeLayout(context);
        h.rightNoticeLayout.addView(requestLine);
        bubble.addView(h.rightNoticeLayout);

        h.timeText = new TextView(context);
        bubble.addView(h.timeText);

        h.sentLayout = h.messageLayout;
        h.pendingLayout = h.sendingLayout;
        h.secondaryMessageLayout = h.contentLayout;
        h.arrowView = h.giftImage;
        return root;
    }

    private static ImageView addImage(Context context, LinearLayout parent) {
        ImageView view = new ImageView(context);
        view.setVisibility(View.GONE);
        parent.addView(view);
        return view;
    }

    private static TextView addText(Context context, LinearLayout parent) {
        TextView view = new TextView(context);
        view.setVisibility(View.GONE);
        parent.addView(view);
        return view;
    }

    private static ChatTalkSeekBar addSeekBar(Context context, LinearLayout parent) {
        ChatTalkSeekBar view = new ChatTalkSeekBar(context);
        view.setMax(100);
        view.setVisibility(View.GONE);
        parent.addView(view, new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void bind(Context context, ChatItemViewHolder h, ChatGroupMessage message, ChatGroupMessage previous) {
        // time header, shown when the day or the minute changes
        String time = message.time == null ? "" : message.time;
        boolean showTime = previous == null || previous.time == null
                || !time.regionMatches(0, previous.time, 0, Math.min(16, Math.min(time.length(), previous.time.length())));
        h.dateText.setVisibility(showTime && time.length() > 0 ? View.VISIBLE : View.GONE);
        if (showTime && time.length() > 0) {
            h.dateText.setText(DateTimeUtil.formatChatTime(time, context));
        }

        if (isNotice(message)) {
            h.noticeLayout.setVisibility(View.VISIBLE);
            h.itemLayout.setVisibility(View.GONE);
            h.contentText.setText(EmojiSpanHelper.buildEmojiSpans(context, textOf(message)));
            return;
        }
        h.noticeLayout.setVisibility(View.GONE);
        // a friend's message destroyed after reading (isDeleteFromRemote 10) is no longer shown,
        // as the chat's search and photo view leave it out
        boolean destroyed = 0 == message.isSelf && 10 == message.isDeleteFromRemote;
        h.itemLayout.setVisibility(destroyed ? View.GONE : View.VISIBLE);
        if (destroyed) {
            h.dateText.setVisibility(View.GONE);
            h.selectCheckBox.setTag(message);
            return;
        }

        boolean self = 1 == message.isSelf;
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lineParams.addRule(self ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        if (multiSelect && !self) {
            lineParams.leftMargin = 64;
        }
        h.centerLayout.getChildAt(0).setLayoutParams(lineParams);

        // requestSaveFlag 1: a friend asks to save our message; 3: the friend agreed to our request
        boolean saveRequest = !self && 0 != message.requestSaveFlag && 10 != message.requestSaveFlag;
        h.messageLayout.setId(self ? R.id.chat_item_send_message_layout
                : (saveRequest ? R.id.chat_item_receive_middle_message_layout : R.id.chat_item_receive_message_layout));
        h.rightNoticeLayout.setVisibility(saveRequest ? View.VISIBLE : View.GONE);
        h.acceptButton.setVisibility(saveRequest && 1 == message.requestSaveFlag ? View.VISIBLE : View.GONE);
        h.rejectButton.setVisibility(saveRequest && 1 == message.requestSaveFlag ? View.VISIBLE : View.GONE);
        h.imageButton.setVisibility(saveRequest && 3 == message.requestSaveFlag ? View.VISIBLE : View.GONE);
        h.messageText.setId(self ? R.id.chat_item_send_message : R.id.chat_item_receive_message);
        h.messageLayout.setBackgroundResource(self ? R.drawable.chat_talk_bj : R.drawable.chat_box_dialogue_receiver);
        h.selfSoundIcon.setId(R.id.chat_item_send_message_talk_first_img);
        h.receivedSoundIcon.setId(R.id.chat_item_receive_message_talk_first_img);
        h.selfSpeakerIcon.setId(R.id.chat_item_send_speaker);
        h.receivedSpeakerIcon.setId(R.id.chat_item_receive_speaker);

        View[] tagged = { h.messageLayout, h.messageText, h.contentLayout, h.voiceLayout, h.mediaImage,
                h.selfSoundIcon, h.receivedSoundIcon, h.selfSpeakerIcon, h.receivedSpeakerIcon,
                h.failedText, h.cancelButton, h.selfSearchNextView, h.friendSearchNextButton,
                h.requestSaveBackText, h.selectCheckBox, h.acceptButton, h.rejectButton, h.imageButton,
                h.leftImageLayout, h.leftLocationLayout };
        for (View view : tagged) {
            view.setTag(message);
        }
        View[] clickable = { h.messageLayout, h.messageText, h.selfSoundIcon, h.receivedSoundIcon,
                h.selfSpeakerIcon, h.receivedSpeakerIcon, h.failedText, h.cancelButton,
                h.selfSearchNextView, h.friendSearchNextButton, h.requestSaveBackText,
                h.acceptButton, h.rejectButton, h.imageButton, h.leftImageLayout, h.leftLocationLayout };
        for (View view : clickable) {
            // in multi-select mode a tap anywhere in the row toggles its check box (list item click)
            view.setOnClickListener(multiSelect ? null : clickListener);
            view.setClickable(!multiSelect);
        }
        h.messageLayout.setOnClickListener(multiSelect ? null : readDeleteListener);
        h.messageText.setOnClickListener(multiSelect ? null : readDeleteListener);
        h.messageLayout.setOnLongClickListener(multiSelect ? null : longClickListener);
        h.messageText.setOnLongClickListener(multiSelect ? null : longClickListener);

        h.selectCheckBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        h.selectCheckBox.setChecked(selectedMessages.containsKey(message.id));

        // sender name in groups and SMS chats
        String name = null;
        if (!self) {
            if ((9 == chatMode || 10 == chatMode) && !StringUtil.isEmpty(displayName)) {
                name = displayName;
            } else if (0 != chatMode && !StringUtil.isEmpty(message.chatterName)) {
                name = message.chatterName;
            }
        }
        h.nameText.setVisibility(name == null ? View.GONE : View.VISIBLE);
        h.nameText.setText(name == null ? "" : name);

        bindContent(context, h, message);
        bindState(h, message, self);

        h.selfSearchNextView.setVisibility(self && searchIds.contains(message.id) ? View.VISIBLE : View.GONE);
        h.friendSearchNextButton.setVisibility(!self && searchIds.contains(message.id) ? View.VISIBLE : View.GONE);
        h.requestSaveBackText.setVisibility(requestSaveIds.contains(message.id) ? View.VISIBLE : View.GONE);

        Integer progress = progressMap.get(message.id);
        if (progress == null) {
            progress = downloadingMap.get(message.id);
        }
        if (progress != null && progress >= 0 && progress < 100) {
            h.uploadProgressBar.setVisibility(View.VISIBLE);
            h.uploadProgressBar.setProgress(progress);
        } else {
            h.uploadProgressBar.setVisibility(View.GONE);
        }

        Integer remaining = ChatListViewActivity.numberLongClickListener.get(message.jucoreMsgId);
        h.timeText.setVisibility(remaining != null ? View.VISIBLE : View.GONE);
        if (remaining != null) {
            h.timeText.setText(String.valueOf(remaining));
        }
    }

    private void bindContent(Context context, ChatItemViewHolder h, ChatGroupMessage message) {
        h.messageText.setVisibility(View.GONE);
        h.mediaImage.setVisibility(View.GONE);
        h.detailText.setVisibility(View.GONE);
        h.voiceLayout.setVisibility(View.GONE);
        h.giftImage.setVisibility(View.GONE);
        h.leftLocationLayout.setVisibility(View.GONE);
        switch (message.messageType) {
            case 18:
            case 104:
                bindVoice(context, h, message);
                break;
            case 17:
                h.mediaImage.setVisibility(View.VISIBLE);
                if (stickerLoader != null && !StringUtil.isEmpty(message.subPath)) {
                    stickerLoader.displayImage(h.mediaImage, message.subPath);
                }
                break;
            case 2:
            case 5:
            case 102:
            case 103:
                showPicture(h, message);
                if (5 == message.messageType && message.fileTimeDuration > 0) {
                    h.detailText.setVisibility(View.VISIBLE);
                    h.detailText.setText(DateTimeUtil.formatDuration((int) message.fileTimeDuration * 1000));
                }
                break;
            case 3:
                // a place: its map snapshot
                showPicture(h, message);
                h.leftLocationLayout.setVisibility(1 == message.isSelf ? View.GONE : View.VISIBLE);
                break;
            case 6:
                h.giftImage.setVisibility(View.VISIBLE);
                h.giftImage.setBackgroundResource(R.drawable.chat_gift_click);
                showText(context, h, message);
                break;
            case 0:
            case 9:
            case 100:
                showText(context, h, message);
                break;
            default:
                // documents, notes, contact cards: the file name, else the stored text
                h.detailText.setVisibility(View.VISIBLE);
                h.detailText.setText(!StringUtil.isEmpty(message.subPath)
                        ? new File(message.subPath).getName() : textOf(message));
                break;
        }
    }

    private void showText(Context context, ChatItemViewHolder h, ChatGroupMessage message) {
        h.messageText.setVisibility(View.VISIBLE);
        SpannableString text = EmojiSpanHelper.buildEmojiSpans(context, textOf(message));
        if (!StringUtil.isEmpty(keyword)) {
            String plain = text.toString();
            int start = plain.indexOf(keyword);
            while (start >= 0) {
                text.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + keyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = plain.indexOf(keyword, start + keyword.length());
            }
        }
        h.messageText.setText(text);
    }

    private void showPicture(ChatItemViewHolder h, ChatGroupMessage message) {
        h.mediaImage.setVisibility(View.VISIBLE);
        h.mediaImage.setImageDrawable(null);
        int authority = message.pwdId != 0 ? message.pwdId
                : (activity != null ? activity.chatType2 : message.authorityId);
        String[] candidates = { message.message, message.faceIndex, message.subPath };
        for (String path : candidates) {
            if (!StringUtil.isEmpty(path) && new File(path).isFile()) {
                try {
                    Bitmap bitmap = new LocalCrypto().decryptPic(path, thumbSize, thumbSize, authority);
                    if (bitmap != null) {
                        h.mediaImage.setImageBitmap(bitmap);
                        return;
                    }
                } catch (RuntimeException e) {
                    Logger.log(TAG, "thumbnail of " + message.id + " failed: " + e.getMessage());
                }
            }
        }
    }

    private void bindVoice(Context context, ChatItemViewHolder h, ChatGroupMessage message) {
        h.voiceLayout.setVisibility(View.VISIBLE);
        boolean self = 1 == message.isSelf;
        boolean pending = !self && message.requestSaveFlag != 0 && 10 != message.requestSaveFlag;
        h.selfSoundIcon.setVisibility(self ? View.VISIBLE : View.GONE);
        h.receivedSoundIcon.setVisibility(!self && !pending ? View.VISIBLE : View.GONE);
        h.pendingSoundIcon.setVisibility(pending ? View.VISIBLE : View.GONE);
        h.selfVoiceProgress.setVisibility(View.GONE);
        h.receivedVoiceProgress.setVisibility(View.GONE);
        h.pendingVoiceProgress.setVisibility(View.GONE);
        h.selfNoDurationView.setVisibility(View.GONE);
        h.receivedNoDurationView.setVisibility(View.GONE);
        h.selfDurationText.setVisibility(View.GONE);
        h.receivedDurationText.setVisibility(View.GONE);
        h.pendingDurationText.setVisibility(View.GONE);
        h.selfSpeakerIcon.setVisibility(View.GONE);
        h.receivedSpeakerIcon.setVisibility(View.GONE);
        h.selfReadMark.setVisibility(View.GONE);
        VoiceState state = (activity != null && activity.emojiPanel != null
                && activity.emojiPanel.startTime == message.id) ? activity.emojiPanel : new VoiceState();
        VoiceBubbleBinder.bindVoiceDuration(h, state, message, context);
        VoiceBubbleBinder.bindVoiceBubble(h, state, message, context);
    }

    private void bindState(ChatItemViewHolder h, ChatGroupMessage message, boolean self) {
        h.sendingLayout.setVisibility(View.GONE);
        h.failedLayout.setVisibility(View.GONE);
        h.statusView.setVisibility(View.GONE);
        if (self) {
            switch (message.isReadedFlag) {
                case 10:
                case 4:
                case 11:
                case 12:
                    // sending
                    h.sendingLayout.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    // failed: resend or cancel
                    h.failedLayout.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    h.statusView.setImageResource(R.drawable.circle_check);
                    h.statusView.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    h.statusView.setImageResource(R.drawable.circle_check_on);
                    h.statusView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } else {
            markUnread(message, h, h.statusView.getContext());
        }
    }

    /**
     * Middle notices: read alerts (150), private number notices (101) and circle system
     * messages (1101 to 1104).
     */
    private static boolean isNotice(ChatGroupMessage message) {
        int type = message.messageType;
        return 150 == type || 101 == type || GroupSystemMessageSender.isCircleSystemMessage(type);
    }

    private static String textOf(ChatGroupMessage message) {
        if (!StringUtil.isEmpty(message.message)) {
            return message.message;
        }
        return message.subPath == null ? "" : message.subPath;
    }
}
