/*
 * Serializable reply that maps one queried user ID to its public ID, with an error code and
 * reason.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

/**
 * 根据userId查询 publicId 返回
 * 
 */
public class QueryPublicIDResponse implements Serializable {
	private static final long serialVersionUID = -4103545163104844963L;
	public int errCode;
	public String errReason;
	public long userIDToQuery;
	public long pulicIDReturn;
}
