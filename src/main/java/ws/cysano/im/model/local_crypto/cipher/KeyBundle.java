/*
 * Carries the key, IV and encrypted record that VersionedCodec.createKeyBundle fills in.
 */
package ws.cysano.im.model.local_crypto.cipher;

public class KeyBundle {
    byte[] key;
    byte[] iv;
    byte[] encryptedData;

    /**
     * @return the encryptedData
     */
    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
