/*
 * Serializable refund reply: error code and reason plus the transaction ID and payment type as
 * strings.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

/**
 * 退款 返回
 * 
 */
public class PaypalRefundResponse implements Serializable {
	private static final long serialVersionUID = 4713119670713125610L;
	public int errCode;
	public String errReason;
	public String transactionId;
	public String paymentType;
	
}
