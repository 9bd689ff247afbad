/*
 * Serializable stream result with a code, stream id and opaque cookie, which must itself be
 * Serializable to serialize.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class StreamResponse implements Serializable {
    private static final long serialVersionUID = 2436496771368922084L;
    
    public int result;
    public long streamID; 
    public Object cookie;
}
