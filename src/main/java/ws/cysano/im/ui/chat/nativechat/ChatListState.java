package ws.cysano.im.ui.chat.nativechat;

/**
 * The chat screen keeps one of these in ChatListViewActivity.listState; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ChatListState {
}
