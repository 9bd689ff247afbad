/*
 * Test stub that builds a new QueryFriendPresenceResponse on each call, stores it in rData and
 * returns it.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;

public class QueryFriendPresenceResponseData {
	private QueryFriendPresenceResponse rData;
	
	public QueryFriendPresenceResponse getResponseData() {
		rData = new QueryFriendPresenceResponse();
        return rData;
	}
}
