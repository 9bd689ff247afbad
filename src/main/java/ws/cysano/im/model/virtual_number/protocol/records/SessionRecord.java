package ws.cysano.im.model.virtual_number.protocol.records;

import ws.cysano.im.model.AppDataManager;

public class SessionRecord {
    public long accountId;
    public long startTime;
    public long accountIdSetting;
    public int code;
    public int mode;
    public int status;
    public int port;
    public String token;
    public String hostName;
    public int sequence;
    public long pingTime;
    public long serverPortSetting;
    public long createdTime;
    public short flags;
    public long timeoutTime;
    public long userId;
    public long endTime;
    public long lastPingTime;
    public long userIdSetting;
    public short protocol;
    public long serverTimeoutSetting;
    public long createdTimeOrNow;

    /**
     * Copies the user, account, port and timeout settings as they are now, so later changes to the
     * settings are not seen here. createdTimeOrNow gets the construction time in milliseconds.
     */
    public SessionRecord() {
        userIdSetting = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
        accountIdSetting = AppDataManager.peekInstance().getOrCreateUserSettings().accountId;
        serverPortSetting = AppDataManager.peekInstance().getNetworkSettings().serverPort;
        serverTimeoutSetting = AppDataManager.peekInstance().getNetworkSettings().serverTimeout;
        createdTimeOrNow = System.currentTimeMillis();
    }
}
