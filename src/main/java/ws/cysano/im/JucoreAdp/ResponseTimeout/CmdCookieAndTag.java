package ws.cysano.im.JucoreAdp.ResponseTimeout;

public class CmdCookieAndTag
{
    /** start cookies of every cmd */
    private static long cmdCookie = 10000l;
    /**
     * Generated tags start at 10000, which keeps them clear of the fixed tags 1001, 1101 and 1201
     * below.
     */
    private static int cmdTag     = 10000;

    // cmdTags for connect cmds
    public static final int CONNECT_COOKIE_TAG = 1001;

    // cmdTags for upload and download
    public static final int CREATE_UPLOAD_COOKIE_TAG = 1101;
    public static final int CREATE_DOWNLOAD_COOKIE_TAG = 1201;

    public static long getIncCmdCookie()
    {
        // This is a post-increment, so the first call returns 10000 and the next returns 10001.
        return cmdCookie++;
    }

    public static int getIncCmdTag()
    {
        return cmdTag++;
    }
}
