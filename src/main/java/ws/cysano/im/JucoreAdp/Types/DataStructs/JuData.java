/*
 * Raw byte buffer with its size stored separately; nothing here keeps nDataSize in step with
 * pDataBuffer.length.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuData {
	public byte[] pDataBuffer;
	public int nDataSize;
}
