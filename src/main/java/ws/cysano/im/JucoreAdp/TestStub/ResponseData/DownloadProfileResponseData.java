/*
 * Test stub that returns a freshly constructed DownloadProfileResponse on each call and keeps it
 * in rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;

public class DownloadProfileResponseData {
	private DownloadProfileResponse rData;
	
	public DownloadProfileResponse getResponseData() {
		rData = new DownloadProfileResponse();
        
        return rData;
	}
}
