package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

// 'searchKey' in 'search_item' should be phone number,
// username, email, displayName
// the searchKey should be used for result matching in 'search_item_response'

public class SearchUserResponse implements Serializable {
	
	private static final long serialVersionUID = -3755136045499434294L;
	
	/**
	 * Left null until assigned, so callers must handle null as well as an empty Vector.
	 */
	public Vector<search_item_response> searchResult;
	
	public int errCode;
	
	public String errReason;
}
