package ws.cysano.im.model.call;

/**
 * The chat screen keeps one of these in ChatListViewActivity.callInfo; nothing in the app reads
 * or sets anything through it, so it carries no members.
 */
public class CallInfo {
}
