/*
 * Test stub that always stores and returns message id 100000 as the id to confirm.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

public class OnMessageDeliverAckConfirmData {
	private long msgIdtobeConfirm;
	
	public long getmsgIdtobeConfirm() {
		this.msgIdtobeConfirm = 100000L;
		
		return msgIdtobeConfirm;
	}
}
