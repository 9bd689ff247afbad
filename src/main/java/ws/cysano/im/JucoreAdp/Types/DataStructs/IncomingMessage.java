/*
 * Serializable one-to-one message received for the user in touId, with sender, body, flag and
 * timestamp.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class IncomingMessage implements Serializable {

	private static final long serialVersionUID = 7345281723176740630L;

	public long touId;
	public DtUser fromUser;
	public DtMessage msg;
	public long msgFlag;
	public long msgTimestamp;

	/**
	 * Serializing this object also serializes fromUser and msg, so those types must be
	 * serializable too.
	 */
	public IncomingMessage() {
		fromUser = new DtUser();
		msg = new DtMessage();
	}
}
