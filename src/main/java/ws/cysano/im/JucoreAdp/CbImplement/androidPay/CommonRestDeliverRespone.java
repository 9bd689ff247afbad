package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

/**
 * Holds a deliver response: error code and reason, developer payload, coupon and call plan IDs.
 */
public class CommonRestDeliverRespone {

    public int errCode;

    public String errReason;

    public String developerPayload;

    public int couponId;

    public int callPlanId;
}
