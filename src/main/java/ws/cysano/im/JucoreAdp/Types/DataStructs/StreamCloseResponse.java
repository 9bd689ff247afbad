/*
 * Serializable notice of a closed stream, carrying the stream id and an int reason code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class StreamCloseResponse implements Serializable {

    private static final long serialVersionUID = 5536122571337599714L;
    
    public long streamID;
    // refer to enum_stream_close_reason_rsp
    public int reason;
}
