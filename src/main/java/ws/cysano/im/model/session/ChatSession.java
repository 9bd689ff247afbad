package ws.cysano.im.model.session;

/**
 * State of the chat session shown by the open chat screen.
 */
public class ChatSession {
}
