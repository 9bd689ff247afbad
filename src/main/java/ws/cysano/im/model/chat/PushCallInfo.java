package ws.cysano.im.model.chat;

/**
 * A call announced by a push notification that the user tapped, kept in
 * AppDataManager.pendingPush until the sign-in or main screen handles it.
 */
public class PushCallInfo {

    public String msgType;
    public String kexinId;
    public String meta;
    /** True when the push came in through a notification click. */
    public boolean fromNotification;

    public PushCallInfo(String msgType, String kexinId, String meta, boolean fromNotification) {
        this.msgType = msgType;
        this.kexinId = kexinId;
        this.meta = meta;
        this.fromNotification = fromNotification;
    }
}
