/*
 * Test stub that builds a new ClientConnectedIndication on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;

public class ClientConnectedIndicationData {
	private ClientConnectedIndication rData;
	
	public ClientConnectedIndication getResponseData() {
		rData = new ClientConnectedIndication();
        return rData;
	}
}
