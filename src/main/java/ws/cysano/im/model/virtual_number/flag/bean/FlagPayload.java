package ws.cysano.im.model.virtual_number.flag.bean;

/**
 * payload of a virtual number flag message
 *
 */
public class FlagPayload {
    public byte version;
    public byte type;
    public byte subType;
    /**
     * Holds phoneNumber's character count.
     */
    public long contentLength;
    /**
     * Bit set built by PrivateNumberFlagSync.
     */
    public byte flags;
    public String phoneNumber;
}
