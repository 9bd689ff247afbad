package ws.cysano.im.model.profile;

import java.io.Serializable;

/**
 * The parts of a setup-super-password request kept in secure storage under
 * "setSuperPasswordCmd", so the request can be sent again from the email screens.
 * doubleMd5Password is the double MD5 of the super password, later stored encrypted as the
 * account's protected password.
 */
public class SecureParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public String json;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String doubleMd5Password;

    public SecureParams() {
    }

    public SecureParams(String json, String gpsHint, String secureCookie, String passwordToken,
            String secureQAs, String latitude, String longitude, String doubleMd5Password) {
        this.json = json;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.doubleMd5Password = doubleMd5Password;
    }
}
