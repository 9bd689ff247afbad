package ws.cysano.im.model.messages;

/**
 * The chat screen keeps one of these in ChatListViewActivity.messageManager; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class MessageManager {
}
