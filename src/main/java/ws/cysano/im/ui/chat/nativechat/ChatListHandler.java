package ws.cysano.im.ui.chat.nativechat;

/**
 * The chat screen keeps one of these in ChatListViewActivity.chatListHandler; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ChatListHandler {
}
