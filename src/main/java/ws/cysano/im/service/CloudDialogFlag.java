package ws.cysano.im.service;

/**
 * Whether the cloud exception dialog (CloudExceptionDialogActivity) is on screen, so the service
 * does not open a second one while the user has not answered the first.
 */
public class CloudDialogFlag {
    public static boolean isShowing = false;
}
