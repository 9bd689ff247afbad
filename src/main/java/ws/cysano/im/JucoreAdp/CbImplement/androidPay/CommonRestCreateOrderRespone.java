/*
 * Holds a create-order response as public fields: error code and reason, identifiers and developer
 * payload.
 */
package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestCreateOrderRespone {
    public String domainId;

    public int errCode;

    public String errReason;

    public String TrackCode;

    public String bid;

    public String productId;

    public String developerPayload;
}
