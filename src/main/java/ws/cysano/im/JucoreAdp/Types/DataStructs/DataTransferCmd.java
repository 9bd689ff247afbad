package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DataTransferCmd {
    public String requestStr;
    public long targetId;
    public long myPublicUsrId;
    public long objectId;
    public int totalLength;
    public int thumbnailLen;
    /**
     * videoduration is a float, unlike the int length fields above it; nothing here relates
     * thumbnailLen to totalLength.
     */
    public float videoduration;
 // -1: unlimited; 0: view once; n (n > 0): the number of red dots the receiver can see 
    public int lockLevel; 
    public long broadcastId;
}
