/*
 * Serializable holder for an ad's type, version and URL.
 */
package ws.cysano.im.analytics;

import java.io.Serializable;

public class AdInfo implements Serializable{
    public int adType;
    public int adVersion;
    public String adUrl;
}
