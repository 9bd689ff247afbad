package ws.cysano.im.model.helper;

/**
 * The chat screen keeps one of these in ChatListViewActivity.chatDataHelper; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ChatDataHelper {
}
