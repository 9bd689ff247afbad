/*
 * Holds encrypted key bytes with the local encryption version that decrypts them.
 */
package ws.cysano.im.model.crypto2;

public class StoredKey {

    public int version;
    public byte[] data;

}
