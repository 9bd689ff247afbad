/*
 * Keeps a static map from integer ids to Handlers, so code can post Messages to a component by its
 * id without holding its Handler. Components register under an id and unregister when done, and
 * senders call send or dispatch. Every public method is synchronized on the class, so lookups and
 * changes run one at a time.
 */
package ws.cysano.im.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class HandlerManager {
	protected static HashMap<Integer, Handler> handlerMap = new HashMap<Integer, Handler>();

	public synchronized static void register(int handlerId, Handler handler) {
		if (handlerMap == null) {
			handlerMap = new HashMap<Integer, Handler>();
		}
		// Registering a second handler under the same id replaces the first.
		handlerMap.put(handlerId, handler);
	}

	public synchronized static void unregister(int handlerId) {
		if (handlerMap == null) {
			handlerMap = new HashMap<Integer, Handler>();
		}
		Handler handler = handlerMap.get(handlerId);
		if (handler != null)
			handlerMap.remove(handlerId);
	}

	public synchronized static void dispatch(int handlerId, Message message, long dalayTime) {
		if (handlerMap == null) {
			handlerMap = new HashMap<Integer, Handler>();
		}
			synchronized (handlerMap) {
				System.out.println("handlerId::::::::::::::" + handlerId);
				Handler handler = handlerMap.get(handlerId);
				// A message is dropped silently when the id is unknown or the message is null.
				if (null != handler && message != null) {
					Logger.log("HandlerManager", "handlerid="+handlerId+", msgtype="+message.toString());

					// A delay of 0 sends the message at once, and any other value is passed to
					// sendMessageDelayed.
					if (dalayTime == 0)
						handler.sendMessage(message);
					else
						handler.sendMessageDelayed(message, dalayTime);
				}
			}
			return;
	}

	public synchronized static void send(int handlerId, Message message) {
		dispatch(handlerId, message, 0L);
	}
}
