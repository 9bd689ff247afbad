/*
 * Test stub that returns a freshly constructed DeleteGroupResponse on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;

public class DeleteGroupResponseData {
	private DeleteGroupResponse rData;
	
	public DeleteGroupResponse getResponseData() {
		rData = new DeleteGroupResponse();
        
        return rData;
	}
}
