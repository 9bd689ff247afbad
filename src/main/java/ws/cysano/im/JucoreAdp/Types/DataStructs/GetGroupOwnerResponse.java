/*
 * Serializable reply to a group owner lookup, pairing the queried group ID with its owner's user
 * ID and an error code and reason.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

/**
 * 服务器查询群-创建人 返回
 * 
 */
public class GetGroupOwnerResponse implements Serializable {
	private static final long serialVersionUID = 2111394557227021857L;
	public int errCode;
	public String errReason;
	public long groupID;
	public long groupOwnerID;
}
