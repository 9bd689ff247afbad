package ws.cysano.im.model.purchase;

/**
 * One row of the purchase table, as PurchaseTableOperation reads it. For "androidpay" rows the
 * ticket holds the verify parameters sent to the server, extra5 the signed purchase data and
 * extra6 its signature; for "alipay" and "paypal" rows the ticket holds the pay result.
 */
public class PurchaseInfo {
    public String type;//alipay, paypal, braintree, androidpay
    public String ticket;
    public String transactionId;
    public String productId;
    public String alipayPayId;
    public String paypalPayId;
    public String payId;
    public int checkState;
    public String extra4;
    public String extra5;
    public String extra6;
}
