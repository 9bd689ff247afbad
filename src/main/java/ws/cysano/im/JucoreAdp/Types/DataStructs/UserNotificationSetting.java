/*
 * Boolean switches for the app-icon badge and for alert and sound pushes on direct and group
 * messages.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserNotificationSetting {
	public boolean msgBadgeOnAppIconFlag;
	
	// enable = false; disable = true;
	public boolean msgPushAlertState;
	public boolean msgPushAlertSoundState;
		
	public boolean groupMsgPushAlertState;
	public boolean groupMsgPushAlertSoundState;
}
