package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

/**
 * query the social contacts with the request parameter - userid , SocialID ,
 * SocialName
 * 
 * 
 */
public class QuerySocialContactsResponse implements Serializable {
	/**
	 * Keep this ID fixed; SocialContactElemementResponse must be Serializable for queryResult to
	 * serialize.
	 */
	private static final long serialVersionUID = -5609882985686504111L;
	public int errCode;
	public String errReason;
	public Vector<SocialContactElemementResponse> queryResult;
	public int friendListVersionCode;
}
