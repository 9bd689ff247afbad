package ws.cysano.im.model.constant;

/**
 * Positions of the fields in a secure cookie split on ".", e.g.
 * "version2.200.&lt;cookie&gt;.algver1.&lt;algVersion&gt;.&lt;randomKeyA&gt;.&lt;randomKeyB&gt;".
 */
public class CookieConstants {
    public static final int versionIndex = 0;
    public static final int cookieIndex = 2;
    public static final int algVersionIndex = 4;
    public static final int randomKeyIndex = 5;
}
