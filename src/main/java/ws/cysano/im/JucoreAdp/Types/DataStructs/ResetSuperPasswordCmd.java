/*
 * Plain holder of password-reset inputs: device id, client IP, user id, new and old password
 * tokens, a noCode string, security cookie, Q&A and JSON text, and location hints with an int
 * radius.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ResetSuperPasswordCmd {
    
    public String deviceId;
    
    public String clientIp;
    
    public long userId;
    public String passwordToken;
    public String oldPasswordToken;
    /** 1 for not retrieve Q&A ; 0 for retrieve Q&A **/
    public String noCode;
    public String secureCookie;
    public String secureQAs;
    public String json;
    
    public String latitude;
    public String longitude;
    public String gpsHint;
    public int radius;
}
