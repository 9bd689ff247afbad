/*
 * Test stub that returns a freshly constructed AddToFriendListResponse on each call and keeps it
 * in rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;

public class AddToFriendListResponseData {
	private AddToFriendListResponse rData;
	
	public AddToFriendListResponse getResponseData() {
		rData = new AddToFriendListResponse();
        
        return rData;
	}
}
