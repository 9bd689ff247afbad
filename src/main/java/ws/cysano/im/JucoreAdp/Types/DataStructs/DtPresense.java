/*
 * Presence of one user: an ID, a status code and a UTF-8 message as bytes.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtPresense {
    public long       userID;
    public int        presenceStatus;
    public byte[]     pUtf8PresenceMsg;
}
