/*
 * Holds a message awaiting sending together with its request id, retry count and flags. All fields
 * are public and mutable.
 */
package ws.cysano.im.model.messages;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class PendingMessage {
	public DtMessage dtMessage;
	public long requestId;
	public int retryCount;

	public int flags;

	public PendingMessage(long requestId, DtMessage dtMessage, int flags,
			int retryCount) {
		super();
		this.requestId = requestId;
		this.dtMessage = dtMessage;
		this.retryCount = retryCount;
		this.flags = flags;
	}

}
