package ws.cysano.im.model.virtual_number.protocol.records;

/**
 * The reply to a call invite, read by VirtualNumberCodec.decodeCallInviteReply. A resultCode of 0
 * means the invite was accepted; only then do the number, name, tag and detail fields follow, each
 * string after its int length.
 */
public class CallInviteReply extends BaseRecord {
    public long callId;
    public int resultCode;
    public int subCode;
    public long serverTime;
    public long expireTime;
    public int numberLength;
    public String number;
    public int nameLength;
    public String name;
    public int tagA;
    public int tagLength;
    public String tagValue;
    public int detailLength;
    public String detail;
    public byte levelFlag;
    public short priority;
    public short category;
    public int reason;
}
