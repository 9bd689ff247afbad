package ws.cysano.im.model.virtual_number.call;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.virtual_number.VirtualNumberCodec;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.model.virtual_number.protocol.records.AccountDetailRecord;
import ws.cysano.im.model.virtual_number.protocol.records.AccountRecord;
import ws.cysano.im.model.virtual_number.protocol.records.CallInviteReply;
import ws.cysano.im.model.virtual_number.protocol.records.CallPlanRecord;
import ws.cysano.im.model.virtual_number.protocol.records.ExtraRecord;
import ws.cysano.im.model.virtual_number.protocol.records.OrderRecord;
import ws.cysano.im.model.virtual_number.protocol.records.RangeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SubscriptionRecord;
import ws.cysano.im.model.virtual_number.protocol.records.TimeRecord;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;

/**
 * event sender
 *
 */
public class PstnCallSender
{
    // 0: call invite pending, 1: answer pending
    public static int callState = 99999;

    /**
     * Runs the action deferred in callState. 99999, the initial value, matches neither branch and
     * does nothing. State 1 needs a current session and sets up its streams before the answer goes
     * out.
     */
    public void sendPendingAction()
    {
        if (callState == 0)
        {
            sendCallInvite();
        }
        else if (callState == 1)
        {
            SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
            new CallSessionController().subscribeVoiceStream(pstnCall.retryTime, pstnCall.timeoutTime, pstnCall.lastPingTime);
            sendAnswerCall();
        }

    }

    /**
     * Applies for an outbound PSTN call from the local number to the target number.
     *
     * @param targetNumber
     * @param targetCountryCode
     * @param localPhoneNumber
     * @param localCountryCode
     * @param networkId
     */
    public void placeCall(String targetNumber, String targetCountryCode, String localPhoneNumber, String localCountryCode, String networkId)
    {
        // The four numbers must be non-empty; networkId is passed through unchecked.
        // localCountryCode must be numeric, because the parses below are not guarded.
        Logger.log("callOut", "target:" + targetNumber + ", tcc:" + targetCountryCode + ", mine:" + localPhoneNumber + ", mycc:" + localCountryCode);

        if (StringUtil.isEmpty(targetNumber) || StringUtil.isEmpty(targetCountryCode) || StringUtil.isEmpty(localPhoneNumber) || StringUtil.isEmpty(localCountryCode))
        {
            return;
        }

        // The session is replaced before the numbers are wrapped, so an abort further down leaves
        // this partly filled record as the current call.
        AppDataManager.peekInstance().pstnCall = new SessionRecord();
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        String networkCountryCode = PhoneUtil.getNetworkCountry(AppDataManager.peekInstance().getContext()).phoneCode;
        // The source country is the network's, except for special regions, which use the local
        // number's code.
        String srcCountryCode = networkCountryCode;

        if (PhoneNumberUtils.isSpecialRegion(Integer.valueOf((localCountryCode))))
        {
            srcCountryCode = localCountryCode;
        }

        // Stays 1 when the source country code does not parse.
        short src = 1;

        try
        {
            src = Short.parseShort(srcCountryCode);
        }
        catch (Exception x)
        {
        }

        // Marks the invite as pending; sendPendingAction sends it later.
        callState = 0;
        pstnCall.mode = 1;
        pstnCall.lastActive = pstnCall.accountId;
        pstnCall.protocol = Short.parseShort(localCountryCode);
        pstnCall.hostName = localPhoneNumber;
        pstnCall.flags = Short.parseShort(targetCountryCode);
        pstnCall.token = targetNumber;
        pstnCall.sequence = 8;

        ApplyPSTNCallRequestParam request = new ApplyPSTNCallRequestParam();
        request.callerId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
        request.enum_pstn_call_type = 2;
        // The low 16 bits of esIdentity are the ES id and the next 16 bits are the cloud id. For
        // 0x00030007 this gives ESId 7 and cloud id 3.
        request.callerESId = (int) (AppDataManager.peekInstance().esIdentity & 0xFFFFL);
        request.callerESCloudId = (int) (AppDataManager.peekInstance().esIdentity >> 16 & 0xFFFFL);
        request.networkId = networkId;

        PSTNPhoneNumber targetPhoneNumber = new VirtualNumberHelper().toPstnNumber(targetNumber, targetCountryCode);
        if (targetPhoneNumber == null)
        {
            Logger.log("callOut", "wrapPSTNPhoneNumber failed! abort! targetNum:" + targetNumber + ", targetCC:" + targetCountryCode);
            return;
        }
        else
        {
            request.targetPhoneNumer = targetPhoneNumber;
        }

        // For special regions the local country code is used; otherwise the region is detected
        // from the number itself.
        PSTNPhoneNumber callerPhoneNumber = new VirtualNumberHelper().toPstnNumber(
            localPhoneNumber,
            PhoneNumberUtils.isSpecialRegion(Integer.valueOf((localCountryCode))) ? localCountryCode : PhoneNumberUtils.detectRegion(localPhoneNumber));
        if (callerPhoneNumber == null)
        {
            Logger.log("callOut", "wrapPSTNPhoneNumber failed! abort! callerNumber:" + localPhoneNumber);
            return;
        }
        else
        {
            request.callerPhoneNumber = callerPhoneNumber;
        }

        request.preferredPid = 0;
        request.callVersion = 2;
        request.fromCountryCode = src;

        if (!StringUtil.isEmpty(targetCountryCode))
        {
            try
            {
                pstnCall.flags = Short.parseShort(targetCountryCode);
            }
            catch (Exception x)
            {
                try
                {
                    pstnCall.flags = Short.parseShort(targetPhoneNumber.countryCode);
                }
                catch (Exception sx)
                {
                    Logger.log("callOut", "can't get target countrycode! abort!");
                    return;
                }
            }

        }

        Logger.log("callOut", "ApplyPSTNCallRequest");
        // Reached only when both numbers wrapped and the target country code parsed.
        Jucore.getInstance().getVirtualNumberInst().ApplyPSTNCallRequest(0, 0, request);

        AnalyticsReporter.sendEvent(AppDataManager.peekInstance().getContext(), "Call PSTN", "call_pstn_start_sender", null, 0);
    }

    /**
     * @param targetNumber
     * @param sessionId
     * @param lastActive
     * @param pacId
     * @return
     */
    public boolean sendCallRequest(String targetNumber, long sessionId, long lastActive, long pacId, int countryCode)
    {
        // sessionId serves as the message id and lastActive as the receiving peer.
        Logger.log("sendCallRequest", " ");
        byte[] eventData = buildPayload(512, targetNumber);
        return sendMessage(sessionId, lastActive, eventData);
    }

    public boolean sendCallInvite()
    {
        Logger.log("sendCallInvite", " ");

        // Requires a current session; there is no null check here.
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;

        AccountRecord account = new AccountRecord();
        account.kind = 1;
        account.balance = pstnCall.endTime;
        account.creditLimit = 0;
        account.usedAmount = pstnCall.userId;
        account.freeAmount = pstnCall.accountId;
        account.currencyFlag = 1;
        account.rateCode = pstnCall.flags;
        try
        {
            // The target number must be all digits, because it travels as a long. Otherwise
            // nothing is sent and false is returned.
            account.updateTime = Long.parseLong(pstnCall.token);
        }
        catch (Exception x)
        {
            Logger.log("sendCallInvite", "can't get target phone number! abort!");
            return false;
        }
        account.enabled = 4;
        account.lastPayTime = pstnCall.gapTime;
        // Carries the same value as freeAmount, the session's accountId.
        account.expireTime = account.freeAmount;
        account.months = pstnCall.port;
        account.startTime = pstnCall.serverTimeout;
        account.endTime = pstnCall.serverPort;

        // The same id is embedded in the payload and used as the message id, so the two always
        // match.
        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeCallInvite(account, mid);
        byte[] eventData = buildPayload(8, payload);

        return sendMessage(mid, pstnCall.pingTime, eventData);
    }

    public boolean sendRingNotificationAck(SubscriptionRecord subscription)
    {
        Logger.log("sendRingNotificationAck", " ");
        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeCallControl(subscription.startTime8, subscription.endTime, mid);

        // Sent without k2, the local number.
        byte[] eventData = buildPayloadWithUserId(521, payload, false);

        return sendMessage(mid, AppDataManager.peekInstance().pstnCall.pingTime, eventData);
    }

    public boolean sendCallResultAck(CallInviteReply inviteReply)
    {
        Logger.log("sendCallResultAck", " ");

        if (AppDataManager.peekInstance().pstnCall == null)
        {
            Logger.logError("sendCallResultAck", "env is null, incorrect situation, abort!");
            return false;
        }

        RangeRecord range = new RangeRecord();
        range.minValue = inviteReply.serverTime;
        range.maxValue = inviteReply.expireTime;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeCallHangup(range, mid);
        byte[] eventData = buildPayload(522, payload);

        return sendMessage(mid, AppDataManager.peekInstance().pstnCall.pingTime, eventData);
    }

    /**
     * Ends the current call and optionally leaves the session.
     *
     * @param callback
     * @param closeSession
     * @return
     */
    public boolean endCall(boolean callback, boolean closeSession)
    {
        // Reset even when there is no current session.
        AppDataManager.peekInstance().getCallStatus().connectionState = 0;
        Logger.log("PSTNEndCall", " ");
        boolean didEndCall = false;

        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        if (pstnCall != null)
        {
            // The end message goes out only for a positive session id and peer, and only when
            // callback is true.
            if (pstnCall.endTime > 0 && pstnCall.pingTime > 0 && callback)
            {
                sendEndCall(callback);
            }
            if (closeSession)
            {
                Logger.log("CloseSession", " ");
                CallSessionController sessionCtrl = new CallSessionController();
                sessionCtrl.leaveSession();
                // Zeroing the session id stops a later endCall from sending another end message
                // for this session.
                pstnCall.endTime = 0;
            }

            // True whenever a session existed, whether or not anything was sent.
            didEndCall = true;

            AnalyticsReporter.sendEvent(AppDataManager.peekInstance().getContext(), "Call PSTN", "call_pstn_end_sender", null, 0);
        }

        return didEndCall;
    }

    public boolean sendEndCall(boolean callback)
    {
        FileLogger.logStackTrace();
        // Requires a current session; there is no null check here.
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        Logger.log("sendEndCall", "sessionId = " + pstnCall.endTime);

        ExtraRecord extra = new ExtraRecord();
        extra.kind2 = 7;
        extra.startTime2 = pstnCall.endTime;
        extra.endTime = 0;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeEndCall(extra, mid);
        byte[] eventData = buildPayloadWithUserId(8, payload, false);

        return sendMessage(mid, pstnCall.pingTime, eventData);
    }

    public boolean sendRefuseCall(SessionRecord env)
    {
        if (env == null)
        {
            return false;
        }

        Logger.log("sendRefuseCall", "sessionId = " + env.endTime);

        FileLogger.logStackTrace();
        OrderRecord order = new OrderRecord();
        // Shares the answer encoder with sendAnswerCall but uses kind 5 rather than 4. Its fields
        // come from the invite-side timing values rather than the gap, port and server values.
        order.kind2 = 5;
        order.startTime2 = env.endTime;
        order.endTime = 0;
        order.kind3 = 2;
        order.createdTime = env.retryTime;
        order.expireTime = env.lastActive;
        order.count2 = env.status;
        order.lastUpdate = env.lastPingTime;
        order.endTime2 = env.timeoutTime;
        order.level = 0;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeAnswerCall(order, mid);
        byte[] eventData = buildPayload(8, payload);

        return sendMessage(mid, env.pingTime, eventData);
    }

    public boolean refuseCurrentCall()
    {
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        return sendRefuseCall(pstnCall);
    }

    public boolean sendAskCallMe()
    {
        Logger.log("sendAskCallMe", " ");

        TimeRecord time = new TimeRecord();
        time.kind = 1;
        time.startTime = 0;
        time.endTime = AppDataManager.peekInstance().getOrCreateUserSettings().userId;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeCallAck(time, mid);
        byte[] eventData = buildPayload(8, payload);

        return sendMessage(mid, AppDataManager.peekInstance().pstnCall.pingTime, eventData);
    }

    /**
     * Joins the session of the current call; the answer itself is sent once the session is ready.
     */
    public boolean answerCall()
    {
        Logger.log("answerCall", " ");
        boolean answered = false;

        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        if (pstnCall == null)
        {
            Logger.log("answerCall", "pstnCallEnv is null, can't answer!");
            return answered;
        }
        else
        {
            // Set before joining, so sendPendingAction sends the answer once the session is ready.
            // The return value is only the join result.
            callState = 1;
            CallSessionController relaySession = new CallSessionController();
            answered = relaySession.joinSession(pstnCall.endTime);
        }

        return answered;
    }

    public boolean sendAnswerCall()
    {
        Logger.log("sendAnswerCall", " ");

        // Requires a current session; there is no null check here.
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;

        OrderRecord order = new OrderRecord();
        order.kind2 = 4;
        order.startTime2 = pstnCall.endTime;
        order.endTime = 0;
        order.kind3 = 2;
        order.createdTime = pstnCall.gapTime;
        order.expireTime = pstnCall.lastActive;
        order.count2 = pstnCall.port;
        order.lastUpdate = pstnCall.serverTimeout;
        order.endTime2 = pstnCall.serverPort;
        order.level = 0;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeAnswerCall(order, mid);
        byte[] eventData = buildPayload(8, payload);

        return sendMessage(mid, pstnCall.pingTime, eventData);
    }

    /**
     * @param notice
     * @return
     */
    public boolean sendCallNotice(String notice)
    {
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;

        long mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        VirtualNumberCodec vnCodec = new VirtualNumberCodec();
        String payload = vnCodec.encodeTextPayload(notice, pstnCall.callId, mid);
        // Sent without k2, the local number.
        byte[] eventData = buildPayloadWithUserId(523, payload, false);

        return sendMessage(mid, pstnCall.pingTime, eventData);
    }

    public void handleCancelledCall(SessionRecord pstnCall, CallPlanRecord param)
    {
        // Mutates both the session and param.
        pstnCall.mode = 2; // inbound
        pstnCall.endTime = param.startTime3;

        pstnCall.hostName = String.valueOf(param.planId);
        pstnCall.protocol = new VirtualNumberHelper().resolveCountryCode(pstnCall.hostName);

        // Values below 10,000,000,000 get that amount added, so 5551234 becomes 10005551234. The
        // country code is then resolved from the resulting string.
        if (param.quota < 10000000000l)
        {
            param.quota += 10000000000l;
        }

        pstnCall.token = String.valueOf(param.quota);
        pstnCall.flags = new VirtualNumberHelper().resolveCountryCode(pstnCall.token);

        Logger.log("CancelledCall", "userId:" + param.remainMinutes);
        Logger.log("CancelledCall", "sessionId:" + pstnCall.endTime);
        Logger.log("CancelledCall", "localPhoneNumber:" + pstnCall.hostName);
        Logger.log("CancelledCall", "remotePhoneNumber:" + pstnCall.token);
    }

    /**
     * Copies the inbound call data into the session.
     *
     * @param pstnCall
     * @param param
     */
    public void handleInboundCall(SessionRecord pstnCall, AccountDetailRecord param)
    {
        int sequence = 2;

        // Bit 0x10 of enabled selects sequence 8 instead of 2.
        if ((param.enabled & 0x10) != 0)
        {
            sequence = 8;
        }

        pstnCall.mode = 2; // inbound
        pstnCall.endTime = param.balance;
        pstnCall.retryTime = param.lastPayTime;
        pstnCall.timeoutTime = param.endTime;
        pstnCall.lastPingTime = param.startTime4;

        // The local number is overwritten only when count is 2; otherwise the existing one is
        // kept.
        if (param.count == 2)
        {
            pstnCall.hostName = String.valueOf(param.usedAmount);
        }

        pstnCall.pingTime = param.freeAmount;
        pstnCall.lastActive = param.expireTime;
        pstnCall.status = param.months;
        pstnCall.sequence = sequence;
        pstnCall.flags = param.rateCode;

        // Same rule as for cancelled calls: 5551234 becomes 10005551234.
        if (param.updateTime < 10000000000l)
        {
            param.updateTime += 10000000000l;
        }

        pstnCall.token = String.valueOf(param.updateTime);

        // A rate code of 0 means none was supplied, so the country code is resolved from the
        // remote number.
        if (pstnCall.flags == 0)
        {
            pstnCall.flags = new VirtualNumberHelper().resolveCountryCode(pstnCall.token);
        }

        pstnCall.protocol = new VirtualNumberHelper().resolveCountryCode(pstnCall.hostName);

        Logger.log("inboundCall", "sessionId:" + pstnCall.endTime);
        Logger.log("inboundCall", "sessionOwnerId:" + pstnCall.lastActive);
        Logger.log("inboundCall", "localPhoneNumber:" + pstnCall.hostName);
        Logger.log("inboundCall", "remotePhoneNumber:" + pstnCall.token);
        Logger.log("inboundCall", "pacUserId:" + pstnCall.pingTime);
        Logger.log("inboundCall", "remoteNodeId:" + pstnCall.status);

    }

    public void onInboundCall(AccountDetailRecord param)
    {
        // Ignored when there is no current session.
        SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
        if (pstnCall != null)
        {
            handleInboundCall(pstnCall, param);
        }
    }

    private boolean sendMessage(long mid, long pid, byte[] data)
    {
        // buildPayloadWithUserId returns null on a JSON error, which lands here as false.
        if (data == null || data.length == 0)
        {
            return false;
        }

        DtMessage message = new DtMessage();
        message.msgId = mid;

        // The encoded bytes travel as metadata with an empty content part.
        message.enumMsgType = 50;
        message.msgSubType = 0;
        message.msgContentLen = 0;
        message.pUTF8_Meta = data;
        message.msgMetaLen = data.length;
        return Jucore.getInstance().getMessageInstance().SendMsgToUser(pid, message, 1536);

    }

    private byte[] buildPayload(int code, String payload)
    {
        return buildPayloadWithUserId(code, payload, true);
    }

    /**
     * k1 carries the event code and info the encoded payload. k2, the local number, is added only
     * when useUserId is true, which requires a current session.
     */
    private byte[] buildPayloadWithUserId(int code, String payload, boolean useUserId)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("k1", code);
            json.put("info", payload);
            if (useUserId)
                json.put("k2", AppDataManager.peekInstance().pstnCall.hostName);
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return null;
        }
        return json.toString().getBytes();

    }

}
