/*
 * Reply to a payment receipt check: error status, order number, product, quantity and status,
 * updated balances and credits, and coupon and order-number outcome fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * 请求验证支付宝购买凭证 返回
 * 
 * 
 */
public class QueryAlixpayReceiptResponse {
	public int errCode;
	public String errReason;
	public String productId;
	public long orderNO;
	public long quantity;
	public int result;
	public int orderStatus; // 1：成功，0：失败，-1：待处理
	/**
	 * The balances are floats, while totalCredits is a long count.
	 */
	public float primaryBalance;
	public float viceBalance;
	public long totalCredits;
	public float balance;
	public long giftReceivedId;
	public int callPlanId;
	public int couponId;
	public int couponType;
	public int couponStatus;
	public int couponBonus;
	public int orderNumberErrCode;
	public String orderNumberCouponId;
	public int orderNumberActionType;
	public double orderNumberRewardTime;
	public int orderNumberPayFlag;
	public int productType;
	public float creditExchangeRatio;
}
