/*
 * Test stub that returns a new LoginResponse on every call, replacing the one stored in rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;

public class LoginResponseData {
	private LoginResponse rData;
	
	public LoginResponse getResponseData() {
		rData = new LoginResponse();
        
        return rData;
	}
}
