package ws.cysano.im.ui.chat.virtualnumber.state;

/**
 * Mutable holder for one parsed virtual-number SMS, filled by VirtualNumberParser from the payload
 * info field.
 */
public class SmsRecord {
    private long msgId;

    private int type;

    private int state;

    private int errorCode;

    /**
     * Counterpart phone number. IncomingSmsHandler passes it to Long.parseLong, so a value that is
     * not a plain integer throws there.
     */
    private String groupId;

    private int retryCount;

    private int flag;

    public void setFlag(int flag) {
        this.flag = flag;
    }

    private int direction;

    /**
     * Own virtual number the SMS arrived on. It is also parsed as a long and looked up in the
     * private number table.
     */
    private String targetPhone;

    // 发送发用户ID
    private int authority;
    private String senderName;
    private int sequence;
    private String signature;
    private String content;
    private String extra;
    /**
     * 1 marks a long SMS. Content then holds Base64, encrypted JSON of download links, and the
     * text in the message body is not used.
     */
    private int mode;
    private int contentType;


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getTargetPhone() {
        return targetPhone;
    }

    public void setTargetPhone(String targetPhone) {
        this.targetPhone = targetPhone;
    }

    public int getAuthority() {
        return authority;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
