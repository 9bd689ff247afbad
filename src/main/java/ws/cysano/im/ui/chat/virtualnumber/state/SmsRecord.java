/*
 * Mutable bean for one virtual-number SMS as parsed by VirtualNumberParser.parseInfo.
 * IncomingSmsHandler reads groupId (the counterpart number), targetPhone (the own number), mode,
 * content and msgId from it. The getters and setters for smsAddress and sentBy read and write
 * groupId and targetPhone, so the two names share the same storage.
 */
package ws.cysano.im.ui.chat.virtualnumber.state;

public class SmsRecord {
    /**
     * Passed by IncomingSmsHandler to ChatGroupMessage.getInstance as the stored message's id.
     */
    private long msgId;

    private int type;

    private int state;

    private int errorCode;

    /**
     * Must hold only digits when read by IncomingSmsHandler, which parses it with Long.parseLong
     * to key the chat group.
     */
    private String groupId;

    private int retryCount;

    private int flag;

    public void setFlag(int flag) {
        this.flag = flag;
    }

    private int direction;

    /**
     * IncomingSmsHandler uses this number to find the assigned user, the chat group owner and the
     * call plan that is charged.
     */
    private String targetPhone;

    // 发送发用户ID
    private int authority;
    private String senderName;
    private int sequence;
    private String signature;
    /**
     * When mode is 1, this is URL-safe Base64 ciphertext that decrypts to JSON with "big" and
     * "small" keys; otherwise IncomingSmsHandler ignores it.
     */
    private String content;
    private String extra;
    /**
     * 1 marks a long SMS; any other value takes the short-SMS path, which reads the message body
     * instead of content.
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

    // Fields of the serialized record (VirtualNumberSerializer / VirtualNumberParser).
    private int formatVersion;
    /**
     * Kept apart from msgId; setting one does not change the other.
     */
    private long msgIdInternal;
    private int version;
    private String ota;
    private int statusFlags;
    private String eotz;
    private int selfType;
    private int manageTimingType;
    private int needSend;
    private int encryptType;
    /**
     * These three time fields are independent; nothing here keeps them in step.
     */
    private long timestamp;
    private long createdAt;
    private long deleteTime;

    public int getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public long getMsgIdInternal() {
        return msgIdInternal;
    }

    public void setMsgIdInternal(long msgIdInternal) {
        this.msgIdInternal = msgIdInternal;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getOta() {
        return ota;
    }

    public void setOta(String ota) {
        this.ota = ota;
    }

    public int getStatusFlags() {
        return statusFlags;
    }

    public void setStatusFlags(int statusFlags) {
        this.statusFlags = statusFlags;
    }

    public String getEotz() {
        return eotz;
    }

    public void setEotz(String eotz) {
        this.eotz = eotz;
    }

    public int getSelfType() {
        return selfType;
    }

    public void setSelfType(int selfType) {
        this.selfType = selfType;
    }

    public int getManageTimingType() {
        return manageTimingType;
    }

    public void setManageTimingType(int manageTimingType) {
        this.manageTimingType = manageTimingType;
    }

    public int getNeedSend() {
        return needSend;
    }

    public void setNeedSend(int needSend) {
        this.needSend = needSend;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    /**
     * The address of the serialized record is the counterpart's number, kept as groupId.
     */
    public String getSmsAddress() {
        return groupId;
    }

    /**
     * Writes groupId, so setGroupId and setSmsAddress overwrite each other and the last call wins.
     */
    public void setSmsAddress(String smsAddress) {
        this.groupId = smsAddress;
    }

    /**
     * The sender of the serialized record is our own private number, kept as targetPhone.
     */
    public String getSentBy() {
        return targetPhone;
    }

    /**
     * Writes targetPhone, so this and setTargetPhone overwrite each other.
     */
    public void setSentBy(String sentBy) {
        this.targetPhone = sentBy;
    }
}
