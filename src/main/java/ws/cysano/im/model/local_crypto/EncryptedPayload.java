/*
 * Holds an int type tag and raw byte data as a serializable pair.
 */
package ws.cysano.im.model.local_crypto;

import java.io.Serializable;

public class EncryptedPayload implements Serializable {

    public int type;
    public byte[] data;

    @Override
    public String toString() {
        return type + "," + data.toString();
    }
}
