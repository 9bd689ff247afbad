/*
 * Plain holder of password-setup inputs: client IP, device id, user id, two token strings, a
 * noCode string, security cookie, Q&A and JSON text, and GPS hints with an int radius.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class SetupSuperPasswordCmd {
    
    public String clientIP;
    
    public String deviceId;
    
    public long userId;
    public String token;
    public String passwordToken;
    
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
