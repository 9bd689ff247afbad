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
}
