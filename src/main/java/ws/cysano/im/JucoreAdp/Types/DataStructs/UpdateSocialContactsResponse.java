/*
 * Serializable result of a social-contact update: friend version code, an array of deleted user
 * ids with a separate count, error fields, and a vector of added query results.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class UpdateSocialContactsResponse implements Serializable{

	
	private static final long serialVersionUID = 5026567451384889107L;
	
	public int friendVersionCode;
	
	public long userIDsBeDeleted[];
	public int numOfUserDeled;
	
	public int errCode;
	
	public String errReason;
	
	public Vector<SocialContactElemementResponse> addRueryResult;
}
