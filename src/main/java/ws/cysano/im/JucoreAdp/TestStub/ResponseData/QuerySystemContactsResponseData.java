/*
 * Test stub that builds a new QuerySystemContactsResponse on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;

public class QuerySystemContactsResponseData {
	private QuerySystemContactsResponse rData;
	
	public QuerySystemContactsResponse getResponseData() {
		rData = new QuerySystemContactsResponse();
        return rData;
	}
}
