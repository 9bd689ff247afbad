package ws.cysano.im.net;

/**
 * An OAuth access token: the token string, the secret it was issued with and how long it stays
 * valid ("expires_in" seconds from the redirect, turned into an absolute time).
 */
public class OAuthToken {

    private String accessToken;
    private String secret;
    private long expiresTime;

    public OAuthToken(String accessToken, String secret) {
        this.accessToken = accessToken;
        this.secret = secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Takes the "expires_in" value of the auth redirect (seconds from now). A missing or zero
     * value leaves the token without an expiry.
     */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
    }
}
