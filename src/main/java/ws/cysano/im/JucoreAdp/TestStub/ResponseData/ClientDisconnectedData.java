/*
 * Test stub whose response data is always the constant 1.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

public class ClientDisconnectedData {
	
	public int getResponseData() {
		return 1;
	}
}
