package ws.cysano.im.model.chat;

/**
 * State of the voice call and of the network link that the call screens, the call service and
 * the push receivers share through AppDataManager.getNetworkSettings(). callState: 0 no call,
 * 1 a friend's call, 2 a private-number call. Every field is public; reset() ends the call.
 */
public class ChatCallState {

    public int callState;
    public int callFrom;
    public int connectionState;
    public int lockPromptMode;
    public int missedCallCount;
    public int mode;
    public int networkState;
    public long peerUserId;
    public long addressIdHigh;
    public long addressIdLow;
    public long localAddrHigh;
    public long localAddrLow;
    public long serverPort;
    public long serverTimeout;

    public boolean callActive;
    public boolean callConnecting;
    public boolean callDialing;
    public boolean callFlag;
    public boolean callFromHistory;
    public boolean callInitiated;
    public boolean callPending;
    public boolean callRequested;
    public boolean fromCallHistory;
    public boolean hasIncomingCall;
    public boolean inCall;
    public boolean inCallBack;
    public boolean inCallOut;
    public boolean incomingCall;
    public boolean inConference;
    public boolean inVideoCall;
    public boolean isCallee;
    public boolean isCaller;
    public boolean isCalling;
    public boolean isDialing;
    public boolean isRinging;
    /** a call of the phone itself (not of this app) is going on */
    public boolean isInSystemCall;
    /** the user cannot take a call now */
    public boolean isBusy;
    public boolean pendingCall;
    public boolean pstnCallActive;
    public boolean videoCallActive;
    public boolean voiceCallActive;

    public boolean connected;
    public boolean enabled;
    public boolean keepAlive;
    public boolean loginCompletedNotify;
    public boolean networkEnabled;
    public boolean slowNetwork;

    /** True while a call is going on; screens that would interrupt it stay closed. */
    public boolean isInCall() {
        return callState != 0;
    }

    /** The default notification sound is played only when no call is going on. */
    public boolean useDefaultSound() {
        return callState == 0;
    }

    /** Ends the call: every call field back to its start value. The network fields stay. */
    public void reset() {
        callState = 0;
        callFrom = 0;
        connectionState = 0;
        lockPromptMode = 0;
        mode = 0;
        peerUserId = 0;
        addressIdHigh = 0;
        addressIdLow = 0;
        callActive = false;
        callConnecting = false;
        callDialing = false;
        callFlag = false;
        callFromHistory = false;
        callInitiated = false;
        callPending = false;
        callRequested = false;
        fromCallHistory = false;
        hasIncomingCall = false;
        inCall = false;
        inCallBack = false;
        inCallOut = false;
        incomingCall = false;
        inConference = false;
        inVideoCall = false;
        isCallee = false;
        isCaller = false;
        isCalling = false;
        isDialing = false;
        isRinging = false;
        isInSystemCall = false;
        isBusy = false;
        pendingCall = false;
        pstnCallActive = false;
        videoCallActive = false;
        voiceCallActive = false;
    }
}
