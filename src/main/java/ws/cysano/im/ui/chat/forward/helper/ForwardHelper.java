package ws.cysano.im.ui.chat.forward.helper;

/**
 * The chat screen keeps one of these in ChatListViewActivity.forwardHelper; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class ForwardHelper {
}
