/*
 * Switches Android audio output between speakerphone, normal and in-call modes through
 * AudioManager, and detects whether a wired headset is plugged in. saveAudioState copies the
 * speaker flag and mode into static fields, and restoreAudioState later writes those values back,
 * so a save should come before any route change that must be undone. applyVoiceRoute combines a
 * VoiceState's headsetOn flag with live headset detection to pick one setAudioRoute case. All
 * state here is static and shared by every caller.
 */
package ws.cysano.im.ui.chat.state;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音频输出路由管理
 * <p>
 * 扬声器开关、音频模式和有线耳机检测。
 */
public class AudioRouteHelper {

    /**
     * Cached result of refreshWiredHeadset; the other methods here query AudioManager directly
     * instead of reading it.
     */
    public static boolean wiredHeadsetOn = false;
    public static boolean savedSpeakerOn = false;
    /**
     * Until saveAudioState runs, a restore applies these defaults: speaker off and mode 0, which
     * is AudioManager.MODE_NORMAL.
     */
    public static int savedAudioMode = 0;

    /**
     * 刷新有线耳机状态
     */
    public static void refreshWiredHeadset(Context context) {
        AudioRouteHelper.wiredHeadsetOn = isWiredHeadsetOn(context);
    }

    /**
     * 保存当前音频状态（扬声器开关 + 音频模式）
     */
    public static void saveAudioState(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        savedAudioMode = audioManager.getMode();
    }

    /**
     * 恢复之前保存的音频状态
     */
    public static void restoreAudioState(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedAudioMode);
    }

    /**
     * 检测有线耳机是否连接
     */
    public static boolean isWiredHeadsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * 路由到扬声器
     */
    public static void routeToSpeaker(Context context) {
        setAudioRoute(0, context);
    }

    /**
     * 设置音频路由
     *
     * @param type    0=扬声器(通信模式), 1=普通模式, 2=通话模式
     * @param context 上下文
     */
    public static void setAudioRoute(int type, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A type other than 0, 1 or 2 matches no case and leaves the audio route unchanged.
        switch (type) {
            case 0:      // 使用扬声器模式
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            case 1:  // 使用普通模式
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                break;
            case 2: // 使用听筒模式
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                break;
        }
    }

    /**
     * 根据状态和有线耳机连接情况设置音频路由
     */
    public static void applyVoiceRoute(final VoiceState voiceState, Context context) {
        boolean headsetOn = voiceState.headsetOn;
        boolean hasHeadset = AudioRouteHelper.isWiredHeadsetOn(context);
        // Example: headsetOn true with a headset plugged in gives normal mode, and headsetOn true
        // without one gives in-call mode on the earpiece. headsetOn false gives speakerphone in
        // communication mode whether or not a headset is present.
        if (headsetOn) {
            if (hasHeadset) {
                AudioRouteHelper.setAudioRoute(
                        1, context);
            } else {
                AudioRouteHelper.setAudioRoute(
                        2, context);
            }
        } else {
            if (hasHeadset) {
                AudioRouteHelper.setAudioRoute(
                        0, context);
            } else {
                AudioRouteHelper.setAudioRoute(
                        0, context);
            }
        }
    }
}
