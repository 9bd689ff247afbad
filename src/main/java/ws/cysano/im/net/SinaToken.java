/*
 * Passes the access token and app key unchanged to OAuthToken.
 */
package ws.cysano.im.net;

public class SinaToken extends OAuthToken {

    public SinaToken(String access_token, String appKey) {
        super(access_token, appKey);
    }
}
