package ws.cysano.im.ui.chat.menu;

/**
 * The chat screen keeps one of these in ChatListViewActivity.chatMenuHelper; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ChatMenuHelper {
}
