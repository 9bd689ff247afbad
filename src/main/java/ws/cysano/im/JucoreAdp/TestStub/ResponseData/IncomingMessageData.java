/*
 * Test stub that ignores its three arguments and returns a new IncomingMessage, also stored in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class IncomingMessageData {
	private IncomingMessage rData;
	
	public IncomingMessage getResponseData(int msgType, int msgSubType, Object reserved) {
		rData = new IncomingMessage();
        
        return rData;
	}
}
