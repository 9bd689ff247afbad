/*
 * State of one media stream: its ID, bit rate and status.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtStream {
    public long   streamID;
    public int   bitRate;
    public int   streamStatus;
}
