/*
 * Serializable reply holding password recovery questions and a GPS hint; questions stays null if
 * the reply never sets it.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

/**
 * 客户根据手机号获得密码找回问题 返回
 * 
 */
public class GetQuestionAndGpsHintResponse implements Serializable {
	private static final long serialVersionUID = -3721410931017404496L;
	public int errCode;
	public String errReason;
	public Vector<String> questions;
	public String gpsHint;
}
