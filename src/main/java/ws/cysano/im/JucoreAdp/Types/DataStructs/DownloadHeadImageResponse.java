/*
 * Serializable reply to a head image download, giving the owner's user ID and the image as a
 * Base64 string.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadHeadImageResponse implements Serializable{
    private static final long serialVersionUID = -2348366060558895188L;
    public int errCode;
    public String errReason;
    public long UserId;
    public String base64_ImgStr;
}
