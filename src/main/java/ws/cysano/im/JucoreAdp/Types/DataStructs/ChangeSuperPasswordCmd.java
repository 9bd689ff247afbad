/*
 * Holder for a change-password request. It carries the old and new password tokens along with the
 * secure cookie and question-and-answer data. It also holds device and email identifiers, a token,
 * and a GPS hint with latitude, longitude and radius.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ChangeSuperPasswordCmd {
    public long userId;
    public String oldPasswordToken;
    public String passwordToken;
    public String secureCookie;
    public String secureQAs;
    public String deviceId;
    public String emailMd5;
    public String token;
    public String gpsHint;
    public String latitude;
    public String longitude;
    /**
     * Latitude and longitude are strings here, while the radius is an int.
     */
    public int    radius;
}
