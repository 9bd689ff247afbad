package ws.cysano.im.ui.chat.state;

/**
 * The chat screen keeps one of these in ChatListViewActivity.viewState; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ChatViewState {
}
