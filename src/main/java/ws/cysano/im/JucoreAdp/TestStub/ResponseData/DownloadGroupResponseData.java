/*
 * Test stub that returns a freshly constructed DownloadGroupResponse on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;

public class DownloadGroupResponseData {
	private DownloadGroupResponse rData;
	
	public DownloadGroupResponse getResponseData() {
		rData = new DownloadGroupResponse();
        
        return rData;
	}
}
