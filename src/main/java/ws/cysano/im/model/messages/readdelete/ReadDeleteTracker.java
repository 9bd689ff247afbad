/*
 * Remembers the latest read-delete message and when it was put on screen, in static state. This
 * lets callers tell whether one was shown within the last two seconds.
 */
package ws.cysano.im.model.messages.readdelete;

import java.util.Date;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ReadDeleteTracker {
	public static ChatGroupMessage lastReadDeleteMessage;

	// true for two seconds after the last read-delete message was shown
	public static boolean isReadDeleteActive() {
		boolean ret = false;
		if (lastReadDeleteMessage != null) {
			if (lastReadDeleteMessage.timeShowScreenForReadDeleteMsg != 0) {
				ret = (new Date().getTime() - lastReadDeleteMessage.timeShowScreenForReadDeleteMsg <= 2000);
			}
		}
		return ret;
	}

	public static void markReadDeleteMessage(ChatGroupMessage message) {
		// Only messages of type 0 with lock level 2 are tracked; any other message leaves the
		// previous one in place.
		if ((message.messageType == 0) && (message.lockLevel == 2)) {
			message.timeShowScreenForReadDeleteMsg = new Date().getTime();
			lastReadDeleteMessage = message;
		}
	}
}
