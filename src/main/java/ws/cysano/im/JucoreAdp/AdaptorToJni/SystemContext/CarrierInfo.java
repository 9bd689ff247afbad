/*
 * Holds a mobile carrier's name plus its mcc and mnc numbers.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

public class CarrierInfo {
    public String carrierName; //运营商名称
    public int mcc;
    public int mnc;
}
