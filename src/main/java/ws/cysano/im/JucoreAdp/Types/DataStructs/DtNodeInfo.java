/*
 * Description of one media node: its node and session IDs, its user, a DtDevice, and two voice and
 * two video DtStream entries. It also holds a metadata buffer and the used length.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtNodeInfo {
    public int  nRtcNodeId;
    public long nSessionId;
    public long userID;
    public DtDevice struDtDevice;
    public DtStream    voeStream1;
    public DtStream    voeStream2;
    public DtStream    vieStream1;
    public DtStream    vieStream2;
    public byte[]   metaData;
    public int      metaLen;
    /**
     * Size in bytes of the metadata buffer created in the constructor.
     */
    public static final int JU_MAX_NODEINFO_METADATA_LENGTH = 1024;
    /**
     * Fills every object field up front, so callers can write into the device, the streams and
     * metaData without null checks. metaLen should stay within the 1024-byte buffer.
     */
    public DtNodeInfo()
    {
        struDtDevice = new DtDevice();
        voeStream1 = new DtStream();
        voeStream2 = new DtStream();
        vieStream1 = new DtStream();
        vieStream2 = new DtStream();
        metaData = new byte[JU_MAX_NODEINFO_METADATA_LENGTH];
    }
}
