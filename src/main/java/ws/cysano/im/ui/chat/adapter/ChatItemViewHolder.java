/*
 * Holds public references to the widgets of one chat list row, so code that binds a message can
 * reach them directly. The class has no behaviour or constructor of its own: each field starts
 * null and is only usable after other code has assigned it. The fields fall into left, right and
 * unprefixed variants and into groups by message kind: text, media, call, notice, talk, audio,
 * file, contact, location and private number.
 */
package ws.cysano.im.ui.chat.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.ui.chat.view.AnimatedImageView;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;

/**
 * View holder for chat item views.
 */
public class ChatItemViewHolder{
    /**
     * Row-wide containers and views shared across message kinds; nothing here assigns them, so a
     * field stays null when the inflated row never sets it.
     */
    public RelativeLayout itemLayout;
    public RelativeLayout privateNumberLayout;
    public TextView privateNumberText;
    public ProgressBar privateNumberProgress;
    public RelativeLayout groupChatLayout;
    public TextView groupChatUserName;
    public TextView dateText;
    public TextView contentText;
    public ProgressBar containerProgress;
    public ImageView mediaImage;
    public TextView videoTimeText;
    public TextView imageSizeText;
    public RelativeLayout imageLayout;
    public ImageView imageIcon;
    public TextView messageText;
    public TextView timeText;
    public ImageView captureBombImage;
    public Button imageButton;
    /**
     * Side-specific containers; from here on most views come as a left- or right-prefixed pair or
     * pair with an unprefixed view, so a change to one side's layout usually needs its counterpart
     * field kept in step.
     */
    public RelativeLayout leftLayout;
    public RelativeLayout rightLayout;
    public TextView leftDateText;
    public ImageView leftHeadImage;
    public RelativeLayout leftTextLayout;
    public RelativeLayout leftTalkLayout;
    public RelativeLayout leftMediaLayout;
    public ImageView chatBackgroundImage;
    public RelativeLayout chatViewLayout;
    /**
     * Call entries use an ImageView and a TextView for time, read state and type, with separate
     * right-side fields further down.
     */
    public RelativeLayout callLayout;
    public ImageView callTimeImage;
    public RelativeLayout callTextLayout;
    public ImageView callTextImage;
    public TextView callTimeStampText;
    public TextView contactNumberText;
    public ImageView callReadStateImage;
    public TextView callTimeText;
    public TextView callTypeText;
    public RelativeLayout contactLayout;
    public RelativeLayout contactCardLayout;
    public RelativeLayout fileLayout;
    public RelativeLayout userNameLayout;
    public TextView userNameText;
    public RelativeLayout removeDateLayout;
    public TextView removeDateText;
    public RelativeLayout rightRemoveDateLayout;
    public TextView rightRemoveDateText;
    public RelativeLayout rightCallLayout;
    public ImageView rightCallReadStateImage;
    public TextView rightContentText;
    public TextView rightCallTimeText;
    public TextView rightCallTypeText;
    public ImageView readStateImage;
    public RelativeLayout noticeLayout;
    public RelativeLayout rightNoticeLayout;
    /**
     * Talk views pair a state image and time text with receive and reply buttons and a progress
     * bar for receiving.
     */
    public TextView talkTimeStampText;
    public RelativeLayout talkLayout;
    public ImageView talkStateImage;
    public TextView talkTimeText;
    public Button receiveTalkButton;
    public ProgressBar receiveTalkProgress;
    public Button replyTalkButton;
    /**
     * Private-number views combine title, detail and hint texts with accept and reject buttons.
     */
    public RelativeLayout privateNumberInfoLayout;
    public TextView privateNumberTitleText;
    public TextView privateNumberDetailText;
    public TextView privateNumberHintText;
    public Button acceptButton;
    public Button rejectButton;
    public RelativeLayout audioLayout;
    public TextView audioTimeText;
    /**
     * The only CheckBox in the holder, placed among the audio views by name only.
     */
    public CheckBox selectCheckBox;
    public RelativeLayout audioPlayLayout;
    public ImageView audioStateImage;
    /**
     * Seek bars here are the app's ChatTalkSeekBar type, not the platform SeekBar, so code
     * assigning them must cast to that type.
     */
    public ChatTalkSeekBar audioSeekBar;
    public TextView audioPlayTimeText;
    public AnimatedImageView animatedImage;
    public RelativeLayout rightTextLayout;
    public TextView rightMessageText;
    public TextView rightTimeText;
    public ProgressBar rightProgress;
    public ImageView playStateImage;
    public TextView senderNameText;
    public TextView rightTimeStampText;
    public RelativeLayout rightMediaContainerLayout;
    public RelativeLayout rightMediaLayout;
    public TextView rightMediaTimeText;
    public RelativeLayout rightVideoLayout;
    public TextView rightVideoTimeText;
    public TextView rightDateText;
    public TextView rightTextContent;
    public RelativeLayout rightTalkLayout;
    public ImageView rightTalkStateImage;
    public ChatTalkSeekBar rightTalkSeekBar;
    public TextView rightTalkTimeText;
    public TextView rightTalkLengthText;
    /**
     * File rows expose a length text and an icon image beside the right- and left-side file
     * containers.
     */
    public RelativeLayout rightFileLayout;
    public TextView fileLengthText;
    public ImageView fileIconImage;
    public RelativeLayout rightContactLayout;
    public RelativeLayout rightCallTextLayout;
    public RelativeLayout rightLocationLayout;
    public RelativeLayout leftLocationLayout;
    public RelativeLayout rightPrivateNumberLayout;
    public RelativeLayout leftFileLayout;
    public RelativeLayout bottomLayout;
    /**
     * Avatar and name views used by rows that show a sender's head image.
     */
    public ImageView headImage;
    public TextView nameText;
    public Button leftImageButton;
    public TextView leftItemDateText;
    public RelativeLayout chatBackgroundLayout;
    public RelativeLayout leftContentLayout;
    public RelativeLayout rightContentLayout;
    public RelativeLayout centerLayout;
    public ImageView rightHeadImage;
    public TextView leftUserNameText;
    public RelativeLayout leftImageLayout;
    public ImageView leftImage;
    public TextView leftTimeText;
    public ProgressBar leftContainerProgress;
    public TextView leftMessageDateText;
    public RelativeLayout leftChatBackgroundLayout;
    public ImageView leftReadStateImage;
    public ImageView leftStateImage;
    public RelativeLayout leftCallLayout;
    public RelativeLayout leftNoticeLayout;
    public ImageView leftTalkStateImage;
    public ChatTalkSeekBar leftTalkSeekBar;
    public TextView leftTalkTimeText;
    /**
     * Last field of the side-based group; the role-based fields below are grouped by sending state
     * and voice playback instead.
     */
    public Button receiveReplyTalkButton;

    /**
     * The views that the list code reaches by role. messageLayout (and contentLayout,
     * voiceLayout, secondaryMessageLayout) carry the row's ChatGroupMessage as their tag; the
     * self, peer (received), saved and pending variants belong to sent, received, saved and
     * not-yet-sent voice bubbles.
     */
    public RelativeLayout messageLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout voiceLayout;
    public RelativeLayout secondaryMessageLayout;
    /**
     * State containers for a message's sending lifecycle (sent, sending, pending, failed), each a
     * separate RelativeLayout, so showing one state means hiding the others explicitly.
     */
    public RelativeLayout sentLayout;
    public RelativeLayout sendingLayout;
    public RelativeLayout pendingLayout;
    public RelativeLayout failedLayout;
    public RelativeLayout talkStatusLayout;
    public Button statusButton;
    public Button cancelButton;
    public Button voicePlayButton;
    public Button friendSearchNextButton;
    public ImageView statusView;
    public ImageView arrowView;
    public ImageView giftImage;
    public ImageView talkStatusImage;
    public ImageView selfReadMark;
    public ImageView selfSpeakerIcon;
    public ImageView receivedSpeakerIcon;
    public ImageView selfSoundIcon;
    public ImageView receivedSoundIcon;
    public ImageView pendingSoundIcon;
    public ImageView selfNoDurationView;
    public ImageView receivedNoDurationView;
    public ImageView selfVoiceIdleView;
    public ImageView peerVoiceIdleView;
    public ImageView selfPlayingIndicator;
    public ImageView peerPlayingIndicator;
    public TextView sendingText;
    public TextView failedText;
    public TextView requestSaveBackText;
    public TextView selfSearchNextView;
    public TextView detailText;
    public TextView downloadStatusText;
    public TextView recordTimeText;
    public TextView voiceTipText;
    public TextView voiceTimeText;
    public TextView talkPendingText;
    public TextView selfDurationText;
    public TextView receivedDurationText;
    public TextView pendingDurationText;
    public TextView selfVoiceTimeText;
    public TextView peerVoiceTimeText;
    public TextView savedVoiceTimeText;
    /**
     * Eight ChatTalkSeekBar fields split by role: generic voice and talk bars, then self,
     * received, pending and saved variants.
     */
    public ChatTalkSeekBar voiceSeekBar;
    public ChatTalkSeekBar talkSeekBar;
    public ChatTalkSeekBar selfVoiceProgress;
    public ChatTalkSeekBar receivedVoiceProgress;
    public ChatTalkSeekBar pendingVoiceProgress;
    public ChatTalkSeekBar selfVoiceProgressBar;
    public ChatTalkSeekBar peerVoiceProgressBar;
    public ChatTalkSeekBar savedVoiceProgressBar;
    /**
     * Upload, download and talk-loading progress are separate bars, with progressBar as a generic
     * fallback.
     */
    public ProgressBar uploadProgressBar;
    public ProgressBar downloadProgressBar;
    public ProgressBar talkLoadingBar;
    public ProgressBar progressBar;
}
