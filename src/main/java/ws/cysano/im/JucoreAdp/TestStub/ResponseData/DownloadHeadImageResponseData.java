/*
 * Test stub that builds a new DownloadHeadImageResponse on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;

public class DownloadHeadImageResponseData {
	private DownloadHeadImageResponse rData;
	
	public DownloadHeadImageResponse getResponseData() {
		rData = new DownloadHeadImageResponse();
        
        return rData;
	}
}
