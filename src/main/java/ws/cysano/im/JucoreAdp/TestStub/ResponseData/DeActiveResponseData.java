/*
 * Test stub that returns a new DeActiveResponse on every call, replacing the one stored in rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;

public class DeActiveResponseData {
	private DeActiveResponse rData;
	
	public DeActiveResponse getResponseData() {
		rData = new DeActiveResponse();
        
        return rData;
	}
}
