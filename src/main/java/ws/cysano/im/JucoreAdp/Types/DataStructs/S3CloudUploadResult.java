package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class S3CloudUploadResult implements Serializable {

    /**
     * Fixed UID keeps serialized upload results readable across compatible changes.
     */
    private static final long serialVersionUID = 1238097048724872923L;

    public String version;
    
    /** the upload id in session */
    public String uploadId;
    
    /**
     * Defaults to false, with eTag null, until the result is filled in.
     */
    public boolean completed;
    /** final result of the ETag */
    public String eTag;
    public String contentType;
    
}
