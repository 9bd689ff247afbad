/*
 * Plays notification sounds: either the system default notification tone, or a sound packaged with
 * the app when the stored notification settings for a chat allow ringing. notifyGroupMessage asks
 * shouldNotifyGroup and plays the packaged sound only when it returns true. Playback errors are
 * swallowed.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class RingtoneHelper {
	
	public void playDefaultRingtone(Context context){
		// getRingtone may return null, and the resulting exception, like any other, is ignored, so
		// no sound plays.
		try {
			Uri notificationUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(
					context.getApplicationContext(), notificationUri);
			r.play();
		} catch (Exception e) {
		}
	}

	public void notifyGroupMessage(Context context,ChatGroupMessage userMessage,ChatGroup group,int chatterType){
		
		boolean flag = shouldNotifyGroup(userMessage,group.groupId,group.groupOwnerId,chatterType);
		
		if(flag){
			try {
				playCustomRingtone(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void playCustomRingtone(Context context){
		try {
			// Builds an android.resource URI from the package name and a fixed numeric resource
			// id.
			String f = "android.resource://" + context.getPackageName() + "/2131099691";
			Uri notificationUri = Uri.parse(f);
			Ringtone r = RingtoneManager.getRingtone(
					context.getApplicationContext(), notificationUri);
			r.play();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 判断产生来自a聊天线程的消息的时候，是否需要响铃
	 * @param userMessage
	 * @return
	 */
	public boolean shouldNotifyGroup(ChatGroupMessage userMessage,String groupId,String ownerId,int chatterType){
		
		// Chatter types other than 0, 1, 2, 3 and 10 fall through with false.
		boolean ret = false; 
		NotificationSettings notificationSettings = new NotificationSettings();
		ChatSettings config = null;
		// chatter type 0: single chat, settings type 2
		if(0==chatterType){
			if(!notificationSettings.needNotification(userMessage.chatterName, 2)){
				return false;
			}
			
			config = notificationSettings.getNotificationConfig(userMessage.chatterName, 2);
			if(config!=null){
				if(config.ringEnabled!=0){
					ret = true;
				}
			}else{
				ret = false;
			}
			
		}else if(1==chatterType || 2==chatterType || 3==chatterType){
			
			if(!notificationSettings.needNotification(groupId, 4)){
				return false;
			}
			
			config = notificationSettings.getNotificationConfig(groupId,4);
			if(config!=null){
				if(config.groupRingEnabled!=0){
					ret = true;
				}
			}else{
				ret = false;
			}
		}else if(10==chatterType){
			
			if(!notificationSettings.needNotification(ownerId, 7)){
				return false;
			}
			
			config = notificationSettings.getNotificationConfig(ownerId,7);
			if(config!=null){
				if(config.ringEnabled!=0){
					ret = true;
				}
			}else{
				ret = false;
			}
		}
			
		return ret;
	}
}
