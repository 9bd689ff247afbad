package ws.cysano.im.model.virtual_number.protocol.records;

import ws.cysano.im.model.AppDataManager;

public class SessionRecord {
    public long accountId;
    public long startTime;
    public int code;
    public int mode;
    public int status;
    public int port;
    public String token;
    public String hostName;
    public int sequence;
    public long pingTime;
    public long serverPort;
    public long createdTime;
    public short flags;
    public long timeoutTime;
    public long userId;
    public long endTime;
    public long lastPingTime;
    public short protocol;
    public long serverTimeout;
    public long retryTime;
    public long lastActive;
    public long gapTime;
    public long callId;
    public long transactionId;
    public int voiceStreamParam;

    /**
     * Copies the user, account, port and timeout settings as they are now, so later changes to the
     * settings are not seen here. createdTime gets the construction time in milliseconds.
     */
    public SessionRecord() {
        userId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
        accountId = AppDataManager.peekInstance().getOrCreateUserSettings().kexinId;
        serverPort = AppDataManager.peekInstance().getNetworkSettings().serverPort;
        serverTimeout = AppDataManager.peekInstance().getNetworkSettings().serverTimeout;
        createdTime = System.currentTimeMillis();
    }
}
