/*
 * Test stub that returns a freshly constructed DeleteFriendsResponse on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;

public class DeleteFriendsResponseData {
	private DeleteFriendsResponse rData;
	
	public DeleteFriendsResponse getResponseData() {
		rData = new DeleteFriendsResponse();
        
        return rData;
	}
}
