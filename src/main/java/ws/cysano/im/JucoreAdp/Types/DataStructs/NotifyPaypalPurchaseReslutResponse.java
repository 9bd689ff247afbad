/*
 * Purchase result reply with error status, the updated balance and exchange ratio, transaction and
 * payment IDs, quantity and amount, and coupon and order-number outcome fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * 用户获得购买结果 返回
 * 
 */
public class NotifyPaypalPurchaseReslutResponse {

	public int errCode;
	public String errReason;
	public float balance;
	public float creditExchangeRatio;
	/**
	 * Kept as a long, which is wide enough for an epoch time in milliseconds.
	 */
	public long purchase_date_ms;
	public String productId;
	public String transactionId;
	public String paymentId;
	public int quantity;
	public int amount;
	public int result;
	public long giftReceivedId;
	public int callPlanId;
	public int couponId;
	public int couponType;
	public int couponResultStatus;
	public int couponBonus;
	public int orderNumberErrCode;
	public String orderNumberCouponId;
	public int orderNumberActionType;
	public double orderNumberRewardTime;
	public int orderNumberPayFlag;
}
