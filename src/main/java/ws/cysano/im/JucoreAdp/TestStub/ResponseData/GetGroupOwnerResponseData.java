/*
 * Test stub that returns a freshly constructed GetGroupOwnerResponse on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;

public class GetGroupOwnerResponseData {
	private GetGroupOwnerResponse rData;
	
	public GetGroupOwnerResponse getResponseData() {
		rData = new GetGroupOwnerResponse();
        
        return rData;
	}
}
