package ws.cysano.im.model.local_crypto;

/**
 * One row of the localAesKey table: the key of ownerId, wrapped (encrypted) under the key of
 * secondOwnerId. LocalKeyManager loads all rows of one second owner to rebuild its key chain.
 */
public class LocalAesKey {
    public String ownerId;
    public String secondOwnerId;
    public byte[] keyBytes;
}
