package ws.cysano.im.ui.chat.call;

/**
 * The chat screen keeps one of these in ChatListViewActivity.callHelper; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class CallHelper {
}
