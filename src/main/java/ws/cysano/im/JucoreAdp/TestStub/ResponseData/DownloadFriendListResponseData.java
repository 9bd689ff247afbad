/*
 * Test stub that builds a new DownloadFriendListResponse on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;

public class DownloadFriendListResponseData {
	private DownloadFriendListResponse rData;
	
	public DownloadFriendListResponse getResponseData() {
		rData = new DownloadFriendListResponse();
        
        return rData;
	}
}
