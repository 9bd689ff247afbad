package ws.cysano.im.ui.chat.listener;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

/**
 * Callbacks for incoming one-to-one messages, group messages and message deletions.
 */
public interface MessageListener {
    void onMessage(IncomingMessage incomingMessage);

    void onGroupMessage(IncomingGroupMessage incomingGroupMessage);

    void onMessageDeleted(long servicePackId);
}
