/*
 * Test stub that returns a freshly constructed IncomingGroupMessage on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;

public class IncomingGroupMessageData {
	private IncomingGroupMessage rData;
	
	public IncomingGroupMessage getResponseData() {
		rData = new IncomingGroupMessage();
        
        return rData;
	}
}
