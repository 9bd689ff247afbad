/*
 * Not Serializable; bundles a result code, user id, call recording info and a credit exchange
 * ratio.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ResignCallRecordURLResponse {
    public int result;
    public long userId;
    public CallRecordingInfo recordInfo;
    public float creditExchangeRatio;

}
