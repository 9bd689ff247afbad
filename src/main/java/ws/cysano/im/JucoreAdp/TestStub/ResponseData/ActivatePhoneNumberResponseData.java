/*
 * Test stub that returns a freshly constructed CommonCmdResponse on each call and keeps it in
 * rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;

public class ActivatePhoneNumberResponseData {
	private CommonCmdResponse rData;
	
	public CommonCmdResponse getResponseData() {
		rData = new CommonCmdResponse();
        
        return rData;
	}
}
