/*
 * Sets icons, visibility, progress bars and duration text on a chat row's voice-message views from
 * a VoiceState and the message's fields, and changes neither of them. Every method first checks
 * direction, using the self views when isSelf is 1. In the bubble and duration binders, a received
 * row with requestSaveFlag 0 or 10 uses the received views, and any other value uses the pending
 * views. Playing rows get a sound_04 icon and idle rows a sound_03 icon. bindVoiceDuration also
 * resets progress and writes duration text when idle.
 */
package ws.cysano.im.ui.chat.state;

import android.content.Context;
import android.view.View;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.privatecall.R;

/**
 * 语音气泡 UI 绑定器
 * <p>
 * 读取 VoiceState 并设置语音消息相关 View，不修改 VoiceState。
 * <p>
 * 所有方法均为 static，无需持有 Adapter 实例。
 */
public class VoiceBubbleBinder {

    // ==================== Voice Headset / Speaker ====================

    public static void bindHeadsetIcon(ChatItemViewHolder holder, VoiceState voiceState,
                                        ChatGroupMessage chatMessage, Context mContext) {
        // Chooses the headset or speaker drawable from the stored headsetOn flag rather than from
        // live detection. It changes only the background, never the icon's visibility. Every row
        // that is not self-sent uses the received icon, whatever its requestSaveFlag.
        if (1 == chatMessage.isSelf) {
            if (voiceState.headsetOn) {
                holder.selfSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_headset);
            } else {
                holder.selfSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_speaker);
            }
        } else {
            if (voiceState.headsetOn) {
                holder.receivedSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_headset);
            } else {
                holder.receivedSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_speaker);
            }
        }
    }

    /**
     * Shows the speaker icon only while playing, and picks the headset drawable from live
     * wired-headset detection through AudioRouteHelper. When the row is idle nothing is touched,
     * so hiding the icon is left to bindVoiceBubble.
     */
    public static void bindSpeakerIcon(ChatItemViewHolder holder, VoiceState voiceState,
                                        ChatGroupMessage chatMessage, Context mContext) {
        boolean hasHeadset = AudioRouteHelper.isWiredHeadsetOn(mContext);
        if (voiceState.playing) {
            if (1 == chatMessage.isSelf) {
                if (hasHeadset) {
                    holder.selfSpeakerIcon.setVisibility(View.VISIBLE);
                    holder.selfSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_headset);
                } else {
                    holder.selfSpeakerIcon.setVisibility(View.VISIBLE);
                    holder.selfSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_speaker);
                }
            } else if (chatMessage.requestSaveFlag == 0
                    || 10 == chatMessage.requestSaveFlag) {
                if (hasHeadset) {
                    holder.receivedSpeakerIcon.setVisibility(View.VISIBLE);
                    holder.receivedSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_headset);
                } else {
                    holder.receivedSpeakerIcon.setVisibility(View.VISIBLE);
                    holder.receivedSpeakerIcon.setBackgroundResource(R.drawable.chat_talk_speaker);
                }
            }
        }
    }

    // ==================== Voice Bubble / Play State ====================

    public static void bindVoiceBubble(ChatItemViewHolder holder, VoiceState voiceState,
                                        ChatGroupMessage chatMessage, Context context) {
        // While playing, the self row always shows its progress bar and hides the no-duration
        // view, even when fileTimeDuration is 0, unlike the received and pending rows below.
        if (voiceState.playing) {
            if (1 == chatMessage.isSelf) {
                holder.selfSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
                holder.selfVoiceProgress.setVisibility(View.VISIBLE);
                holder.selfNoDurationView.setVisibility(View.GONE);
                holder.selfDurationText.setVisibility(View.VISIBLE);
                holder.selfSpeakerIcon.setVisibility(View.VISIBLE);
                // The read mark is hidden during playback; the idle branch shows it again only
                // when isReadedFlag is 3.
                holder.selfReadMark.setVisibility(View.GONE);
            } else {
                // requestSaveFlag 0 or 10 routes the row to the received views. Any other value
                // uses the pending views, for which this method sets only the icon, the progress
                // bar and the duration text.
                if (chatMessage.requestSaveFlag == 0
                        || 10 == chatMessage.requestSaveFlag) {
                    holder.receivedSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04_receive);
                    // A fileTimeDuration of 0 shows the no-duration placeholder instead of the
                    // progress bar.
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.receivedVoiceProgress.setVisibility(View.VISIBLE);
                        holder.receivedNoDurationView.setVisibility(View.GONE);
                    } else {
                        holder.receivedVoiceProgress.setVisibility(View.GONE);
                        holder.receivedNoDurationView.setVisibility(View.VISIBLE);
                    }
                    holder.receivedDurationText.setVisibility(View.VISIBLE);
                    holder.receivedSpeakerIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.pendingSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.pendingVoiceProgress.setVisibility(View.VISIBLE);
                    } else {
                        holder.pendingVoiceProgress.setVisibility(View.GONE);
                    }
                    holder.pendingDurationText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // In the idle state the row gets the sound_03 icon and the speaker icon is hidden,
            // which undoes the visibility that bindSpeakerIcon sets during playback.
            if (1 == chatMessage.isSelf) {
                holder.selfSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
                holder.selfVoiceProgress.setVisibility(View.VISIBLE);
                holder.selfNoDurationView.setVisibility(View.GONE);
                holder.selfDurationText.setVisibility(View.VISIBLE);
                holder.selfSpeakerIcon.setVisibility(View.GONE);
                // Only a value of 3 shows the read mark; any other value leaves its visibility as
                // it was before this call.
                if (3 == chatMessage.isReadedFlag) {
                    holder.selfReadMark.setVisibility(View.VISIBLE);
                }
            } else {
                if (chatMessage.requestSaveFlag == 0
                        || 10 == chatMessage.requestSaveFlag) {
                    holder.receivedSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03_receive);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.receivedVoiceProgress.setVisibility(View.VISIBLE);
                        holder.receivedNoDurationView.setVisibility(View.GONE);
                    } else {
                        holder.receivedVoiceProgress.setVisibility(View.GONE);
                        holder.receivedNoDurationView.setVisibility(View.VISIBLE);
                    }
                    holder.receivedDurationText.setVisibility(View.VISIBLE);
                    holder.receivedSpeakerIcon.setVisibility(View.GONE);
                    // For an idle received row, -2 is the only isReadedFlag value that hands the
                    // row to ChatListAdapter.markUnread.
                    if (-2 == chatMessage.isReadedFlag) {
                        ChatListAdapter.markUnread(chatMessage, holder, context);
                    }
                } else {
                    holder.pendingSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.pendingVoiceProgress.setVisibility(View.VISIBLE);
                    } else {
                        holder.pendingVoiceProgress.setVisibility(View.GONE);
                    }
                    holder.pendingDurationText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Repeats bindVoiceBubble's icon and visibility choices but never touches the speaker icon. In
     * the idle state it also resets every progress bar to 0 and fills the duration text using
     * DateTimeUtil.formatDuration. During playback the duration text is shown but not rewritten.
     */
    public static void bindVoiceDuration(ChatItemViewHolder holder, VoiceState voiceState,
                                          ChatGroupMessage chatMessage, Context context) {
        // In the playing branches no progress value is set, so each bar keeps its current
        // position.
        if (voiceState.playing) {
            if (1 == chatMessage.isSelf) {
                holder.selfSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
                if (chatMessage.fileTimeDuration != 0) {
                    holder.selfVoiceProgress.setVisibility(View.VISIBLE);
                    holder.selfNoDurationView.setVisibility(View.GONE);
                } else {
                    holder.selfVoiceProgress.setVisibility(View.GONE);
                    holder.selfNoDurationView.setVisibility(View.VISIBLE);
                }
                holder.selfDurationText.setVisibility(View.VISIBLE);
            } else {
                if (chatMessage.requestSaveFlag == 0
                        || 10 == chatMessage.requestSaveFlag) {
                    holder.receivedSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04_receive);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.receivedVoiceProgress.setVisibility(View.VISIBLE);
                        holder.receivedNoDurationView.setVisibility(View.GONE);
                    } else {
                        holder.receivedVoiceProgress.setVisibility(View.GONE);
                        holder.receivedNoDurationView.setVisibility(View.VISIBLE);
                    }
                    holder.receivedDurationText.setVisibility(View.VISIBLE);
                } else {
                    holder.pendingSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_04);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.pendingVoiceProgress.setVisibility(View.VISIBLE);
                    } else {
                        holder.pendingVoiceProgress.setVisibility(View.GONE);
                    }
                    holder.pendingDurationText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (1 == chatMessage.isSelf) {
                holder.selfSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
                if (chatMessage.fileTimeDuration != 0) {
                    holder.selfNoDurationView.setVisibility(View.GONE);
                    holder.selfVoiceProgress.setVisibility(View.VISIBLE);
                    // Progress is reset to 0 in both branches, even when the bar is hidden, so a
                    // later display starts from an empty bar.
                    holder.selfVoiceProgress.setProgress(0);
                } else {
                    holder.selfNoDurationView.setVisibility(View.VISIBLE);
                    holder.selfVoiceProgress.setVisibility(View.GONE);
                    holder.selfVoiceProgress.setProgress(0);
                }
                holder.selfDurationText.setVisibility(View.VISIBLE);
                // fileTimeDuration is a long and is cast to int before formatting; self rows and
                // pending rows pass it through unscaled.
                holder.selfDurationText.setText(DateTimeUtil.formatDuration((int) chatMessage.fileTimeDuration));
                if (3 == chatMessage.isReadedFlag) {
                    holder.selfReadMark.setVisibility(View.VISIBLE);
                }
            } else {
                if (chatMessage.requestSaveFlag == 0
                        || 10 == chatMessage.requestSaveFlag) {
                    holder.receivedSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03_receive);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.receivedVoiceProgress.setVisibility(View.VISIBLE);
                        holder.receivedVoiceProgress.setProgress(0);
                        holder.receivedNoDurationView.setVisibility(View.GONE);
                    } else {
                        holder.receivedVoiceProgress.setVisibility(View.GONE);
                        holder.receivedVoiceProgress.setProgress(0);
                        holder.receivedNoDurationView.setVisibility(View.VISIBLE);
                    }
                    holder.receivedDurationText.setVisibility(View.VISIBLE);
                    // 消息类型 104 的时长按秒存储
                    if (104 == chatMessage.messageType) {
                        // The cast binds before the multiplication, so a stored 5, for example, is
                        // cast to 5 and passed on as 5000.
                        holder.receivedDurationText.setText(DateTimeUtil.formatDuration((int) chatMessage.fileTimeDuration * 1000));
                    } else {
                        holder.receivedDurationText.setText(DateTimeUtil.formatDuration((int) chatMessage.fileTimeDuration));
                    }
                    if (-2 == chatMessage.isReadedFlag) {
                        ChatListAdapter.markUnread(chatMessage, holder, context);
                    }
                } else {
                    holder.pendingSoundIcon.setBackgroundResource(R.drawable.chat_talk_blue_sound_03);
                    if (chatMessage.fileTimeDuration != 0) {
                        holder.pendingVoiceProgress.setVisibility(View.VISIBLE);
                        holder.pendingVoiceProgress.setProgress(0);
                    } else {
                        holder.pendingVoiceProgress.setVisibility(View.GONE);
                        holder.pendingVoiceProgress.setProgress(0);
                    }
                    holder.pendingDurationText.setVisibility(View.VISIBLE);
                    // Pending rows format the raw value, without the type-104 scaling applied to
                    // received rows.
                    holder.pendingDurationText.setText(DateTimeUtil.formatDuration((int) chatMessage.fileTimeDuration));
                }
            }
        }
    }
}
