/*
 * Serializable message made of an ID, a type and subtype, and UTF-8 content and metadata byte
 * arrays with their lengths.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtMessage implements Serializable {

	private static final long serialVersionUID = 1966079620919594842L;
	public long msgId;
    /**
     * The lengths are separate from the arrays, so they must be set to match whatever content and
     * metadata are stored.
     */
    public long msgContentLen;
    public byte[] pUTF8_Content;
    public byte[] pUTF8_Meta;
    public long msgMetaLen;
    public int enumMsgType;
    public int msgSubType;

}
