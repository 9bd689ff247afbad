/*
 * Serializable reply with an error code and reason and a Vector of raw whole phone number strings
 * from the address book that belong to registered members.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

/**
 * 获得手机通讯录中已注册的成员的手机号码
 * 
 * 
 */

public class QueryRegistedPhoneNumberResponse implements Serializable {
	private static final long serialVersionUID = 8981723482580534789L;
	public int errCode;
	public String errReason;
	public Vector<String> aRawWholePhoneNumbers;
}
