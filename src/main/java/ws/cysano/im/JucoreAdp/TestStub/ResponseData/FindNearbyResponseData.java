/*
 * Test stub that returns a new FindNearbyResponse on every call, replacing the one stored in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;

public class FindNearbyResponseData {
	private FindNearbyResponse rData;
	
	public FindNearbyResponse getResponseData() {
		rData = new FindNearbyResponse();
        
        return rData;
	}
}
