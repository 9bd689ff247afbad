/*
 * Callback interface for chat group events: implementers get a boolean check per group message,
 * status bytes per hashed destination, errors, group updates, transfer progress and refresh calls.
 */
package ws.cysano.im.service;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

public interface ChatGroupListener {
	boolean shouldSendMessage(ChatGroup cg,ChatGroupMessage msg);
	void onStatusChanged(byte status,long hashDestID);
	void onError();
	void onGroupUpdated(int desCmd, ChatGroup chatGroup);
	void onDownloadUpdate(String sendTo, String msgID, long fileSize, int sendBytes, int status, DownloadAdapter messagesAdapter,ChatGroupMessage msg);
	void onRefreshRequested();
	public void requestListRefresh();
}
