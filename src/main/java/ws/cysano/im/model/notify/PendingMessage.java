/*
 * Bundles an incoming message with a circle and a user id in public mutable fields, with no
 * behavior.
 */
package ws.cysano.im.model.notify;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Circle;

/**
 * Pending message
 */
public class PendingMessage {
    public Circle circle;
    public long userId;
    public IncomingMessage message;
}
