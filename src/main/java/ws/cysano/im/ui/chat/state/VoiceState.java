/*
 * Keeps per-message voice playback state in instance fields, next to static flags shared by all
 * instances. reset clears only the instance playing flag and the shared sharedPlaying flag; every
 * other field is left as it is.
 */
package ws.cysano.im.ui.chat.state;

/**
 * 语音播放状态
 * <p>
 * 管理语音播放相关字段。
 */
public class VoiceState {
    public boolean playing = false;
    public boolean headsetOn;
    public long startTime;
    public long endTime;
    public long lastUpdateTime;

    // 静态状态
    public static boolean sharedPlaying = false;
    public static boolean sharedHeadset = false;
    public static boolean sharedRecording = false;
    public static boolean sharedSpeaker = false;

    public VoiceState() {}

    public VoiceState(long startTime, long endTime, long lastUpdateTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    public void togglePlaying() {
        playing = !playing;
    }

    public void toggleHeadset() {
        headsetOn = !headsetOn;
    }

    public void reset() {
        playing = false;
        sharedPlaying = false;
    }
}
