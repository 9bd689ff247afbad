/*
 * Sends a private number's flag state as a payload to the gateway and to the virtual number bound
 * to that number. setPrivateNumberFlagToPgs binds a VirtualNumberGateway and packs the booleans
 * into one flag byte. For each nonzero peer id it encodes the payload, wraps it in a small JSON
 * envelope and sends it as a message through the shared client.
 */
package ws.cysano.im.model.virtual_number.flag;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.virtual_number.VirtualNumberCodec;
import ws.cysano.im.model.virtual_number.flag.bean.FlagPayload;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * set private number flag
 */
public class PrivateNumberFlagSync {
    public PrivateNumberFlagSync() {

    }

    public boolean setPrivateNumberFlag(boolean silentFlag, boolean enableFlag, String phoneNumber) {
        // The two extra flag bits are always left clear on this path.
        return setPrivateNumberFlagToPgs(silentFlag,enableFlag, false, false, phoneNumber);
    }

    /**
     * set private number flag to PGS
     */
    public boolean setPrivateNumberFlagToPgs(boolean silentFlag, boolean enableFlag, boolean bit4, boolean bit16,
            String phoneNumber) {
        Logger.log("setPrivateNumberFlagToPGS", "silence:" + silentFlag + ", suspend:"
                + enableFlag + ", phoneNumber:" +  phoneNumber);

        // Empty numbers return false before anything is bound or sent.
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        }

        VirtualNumberGateway virtualNumberGateway = new VirtualNumberGateway();

        virtualNumberGateway.bindGateway(phoneNumber);

        // build
        FlagPayload flagPayload = new FlagPayload();

        flagPayload.version = 1;
        flagPayload.type = 1;
        flagPayload.subType = 0;

        byte tag = 0;

        // Each boolean sets its own bit: silent 1, enable 2, bit4 4, bit16 16. Silent and enable
        // together give 3, and all four give 23.
        if(silentFlag) {
            tag = 1;
        }
        if(enableFlag) {
            tag = (byte) (tag | 2);
        }
        if(bit4) {
            tag = (byte) (tag | 4);
        }
        if(bit16) {
            tag = (byte) (tag | 16);
        }

        flagPayload.flags = tag;
        flagPayload.phoneNumber = phoneNumber;
        // The length counts the number's characters, e.g. 11 for "13800000000".
        flagPayload.contentLength = phoneNumber.length();

        Logger.log("setPrivateNumberFlagToPGS", "tag:" + tag);

        // send to gateway
        if (virtualNumberGateway.gatewayId != 0) {
            long gatewayMessageId = Jucore.getInstance().getMessageInstance().AllocMessageID();

            String jsonInfo = new VirtualNumberCodec().encodeBroadcast(flagPayload,
                    gatewayMessageId);
            byte[] answerJson = buildFlagJson(577, jsonInfo);

            sendFlagMessage(gatewayMessageId, virtualNumberGateway.gatewayId, answerJson);
        }

        // send to virtual number
        if (virtualNumberGateway.virtualNumberId != 0) {
            long virtualNumberId = Jucore.getInstance().getMessageInstance().AllocMessageID();

            String jsonInfo = new VirtualNumberCodec().encodeBroadcast(flagPayload,
                    virtualNumberId);
            byte[] answerJson = buildFlagJson(577, jsonInfo);

            sendFlagMessage(virtualNumberId, virtualNumberGateway.virtualNumberId, answerJson);
        }

        // True only means the number was non-empty; whether either message was sent is not
        // reported.
        return true;
    }

    private boolean sendFlagMessage(long messageId, long peerId, byte[] jsonInfo) {
        // A null envelope from buildFlagJson ends here without sending.
        if (null == jsonInfo || jsonInfo.length == 0) {
            return false;
        }

        DtMessage messageBase = new DtMessage();
        messageBase.msgId = messageId;
        messageBase.enumMsgType = 50;
        messageBase.msgSubType = 0;
        messageBase.msgContentLen = 0;
        // The envelope travels in the meta field, and the content length stays 0.
        messageBase.pUTF8_Meta = jsonInfo;
        messageBase.msgMetaLen = jsonInfo.length;
        return Jucore.getInstance().getMessageInstance().SendMsgToUser(peerId, messageBase, 1536);
    }

    private byte[] buildFlagJson(int k1, String info) {
        return buildFlagJson(k1, info, true);
    }

    private byte[] buildFlagJson(int k1, String info, boolean needEncrypt) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The envelope is {"k1": code, "info": encoded payload}; on failure null is returned,
            // so sendFlagMessage skips the send.
            jsonObject.put("k1", k1);
            jsonObject.put("info", info);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The bytes use the platform default charset.
        return jsonObject.toString().getBytes();
    }
}
