/*
 * Test stub that returns a freshly constructed GroupChangeIndication on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;

public class GroupChangeIndicationData {
	private GroupChangeIndication rData;
	
	public GroupChangeIndication getResponseData() {
		rData = new GroupChangeIndication();
        
        return rData;
	}
}
