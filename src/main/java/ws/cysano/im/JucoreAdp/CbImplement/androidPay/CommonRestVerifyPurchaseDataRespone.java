package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

/**
 * Holds a purchase-verification response: error code and reason, track code and developer payload.
 */
public class CommonRestVerifyPurchaseDataRespone {

    public int errCode;

    public String errReason;

    public String TrackCode;

    public String developerPayload;
}
