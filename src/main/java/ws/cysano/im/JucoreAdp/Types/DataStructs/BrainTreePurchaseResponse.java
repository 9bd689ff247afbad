/*
 * Result of a card purchase. It holds an error code and reason, the price and amount charged, the
 * product and its type, and the transaction ID with its purchase time in milliseconds. After the
 * purchase it carries the balances and exchange ratio, coupon and order-number outcomes, the
 * quantity, and a flag that tells the client to decline the card.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class BrainTreePurchaseResponse {
	public int errCode;
	public String errReason;
	public float price;
	public int productType;// 1 for credit, 2 for number package
	public int orderNumberPayFlag;// if error, must set this flag to 0
	public long purchaseTimeMs;
	public String transactionId;
	public float amount;
	public int resultStatus;
	public int bonus;
	public String productId;
	public String productName;
	/**
	 * Total, primary and secondary balances plus the credit exchange ratio, all as floats, so they
	 * can carry rounding error.
	 */
	public float balance;
	public float primaryBalance;
	public float viceBalance;
	public float creditExchangeRatio;
	public String currency;
	public int couponType;
	public long couponId;
	public String orderNumberCouponId;
	public int orderNumberActionType;
	public int quantity;
	public int orderNumberErrCode;
	public double orderNumberRewardTime;
	public long giftReceivedId;
	public boolean declineCardAtClientSide;
}
