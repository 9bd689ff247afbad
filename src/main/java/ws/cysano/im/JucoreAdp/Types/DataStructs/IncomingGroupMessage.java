/*
 * Group message as received, with target group, group version, sender, body, flag and timestamp.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class IncomingGroupMessage {
	public long toGroupID;
	public int groupVersion;
	public DtUser fromUser;
	public DtMessage msg;
	public long msgFlag;
	public long msgTimestamp;

	/**
	 * Preallocating sender and message lets callers fill their fields directly, with no null check
	 * first.
	 */
	public IncomingGroupMessage() {
		fromUser = new DtUser();
		msg = new DtMessage();
	}
}
