package ws.cysano.im.model.gesture;

/**
 * Notification settings of one chat, built by NotificationSettings from a friend, a circle or a
 * private number. Texts of null or "default" mean the default text; a ring name of "off" means
 * silent; a sound id of 0 means no sound.
 */
public class ChatSettings {
    // custom notification texts
    public String notificationText;
    public String groupNotificationText;
    public String callText;
    public String missedCallText;
    public String customMessage;

    // ring names ("default", "off", "ring", ...)
    public String ringtone = "default";
    public String soundMode = "default";

    // sound ids, positions in the message ring list
    public int soundId;
    public int messageSoundId;
    public int defaultSoundId;
    public int groupRingtone;
    public int ringEnabled;
    public int groupRingEnabled;

    public boolean vibrate;
}
