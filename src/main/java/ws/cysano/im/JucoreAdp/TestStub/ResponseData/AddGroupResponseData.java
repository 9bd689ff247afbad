/*
 * Test stub that returns a new AddGroupResponse on every call, replacing the one stored in rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;

public class AddGroupResponseData {
	private AddGroupResponse rData;
	
	public AddGroupResponse getResponseData() {
		rData = new AddGroupResponse();
        
        return rData;
	}
}
