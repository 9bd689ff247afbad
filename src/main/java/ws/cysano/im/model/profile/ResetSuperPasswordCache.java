package ws.cysano.im.model.profile;

import java.io.Serializable;

/**
 * The parts of a reset-super-password request kept in secure storage under
 * "reSetSuperPasswordCmd", so the request can be sent again and finished once the email is
 * confirmed. oldSuperPassword decrypts the protected main key; doubleMd5Password is the double
 * MD5 of the new super password.
 */
public class ResetSuperPasswordCache implements Serializable {
    private static final long serialVersionUID = 1L;

    public long userId;
    public String json;
    public String oldPasswordToken;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String oldSuperPassword;
    public String doubleMd5Password;

    public ResetSuperPasswordCache() {
    }

    public ResetSuperPasswordCache(long userId, String json, String oldPasswordToken, String gpsHint,
            String secureCookie, String passwordToken, String secureQAs, String latitude,
            String longitude, String oldSuperPassword, String doubleMd5Password) {
        this.userId = userId;
        this.json = json;
        this.oldPasswordToken = oldPasswordToken;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.oldSuperPassword = oldSuperPassword;
        this.doubleMd5Password = doubleMd5Password;
    }
}
