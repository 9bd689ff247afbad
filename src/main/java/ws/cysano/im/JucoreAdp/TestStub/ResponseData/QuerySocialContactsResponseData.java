/*
 * Test stub that builds a new QuerySocialContactsResponse on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;

public class QuerySocialContactsResponseData {
	private QuerySocialContactsResponse rData;
	
	public QuerySocialContactsResponse getResponseData() {
		rData = new QuerySocialContactsResponse();
        return rData;
	}
}
