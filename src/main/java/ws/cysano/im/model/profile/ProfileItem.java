package ws.cysano.im.model.profile;

import java.io.Serializable;

/**
 * Serializable profile entry holding display text and local and remote locations.
 */
public class ProfileItem implements Serializable{

    public String title;
    public int type;
    public String summary;
    public String localPath;
    public String remoteUrl;

    // result of an ip-to-location query: errCode 0 on success, else the server's code and reason
    public int errCode;
    public String errReason;
    public String region;
    public String countryName;
    public String city;
}
