package ws.cysano.im.ui.newfriends;

/**
 * The enter and exit animations that a screen leaves for MainActivity to play the next time it
 * pauses; 0 when none is waiting.
 */
public class PendingResult {
    public static int pendingRequestCode = 0;
    public static int pendingResultCode = 0;

    public static void setPending(int enterAnim, int exitAnim) {
        pendingRequestCode = enterAnim;
        pendingResultCode = exitAnim;
    }

    public static void clearPending() {
        pendingRequestCode = 0;
        pendingResultCode = 0;
    }
}
