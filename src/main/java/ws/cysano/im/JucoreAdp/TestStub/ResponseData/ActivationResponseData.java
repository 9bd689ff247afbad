/*
 * Test stub that returns a new ActivationResponse on every call, replacing the one stored in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;

public class ActivationResponseData {
	private ActivationResponse rData;
	
	public ActivationResponse getResponseData() {
		rData = new ActivationResponse();
        
        return rData;
	}
}
