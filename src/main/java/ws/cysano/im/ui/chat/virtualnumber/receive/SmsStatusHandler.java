/*
 * Handles delivery reports for SMS sent from a virtual number and charges text quota for both
 * directions. handleSmsStatus acts only on payload code 562 and only when the report's time value
 * is still in SmsTimeoutTask.pendingMsgIds. That time value serves as the message id for the
 * database lookups and the UI callback. consumeTextQuota is also called by IncomingSmsHandler with
 * isSent false.
 */
package ws.cysano.im.ui.chat.virtualnumber.receive;

import android.content.Context;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.numbers.VirtualNumberParser;
import ws.cysano.im.ui.chat.virtualnumber.payload.SmsPayload;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsDeliveryReport;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.ui.chat.virtualnumber.timeout.SmsTimeoutTask;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class SmsStatusHandler {
    /**
     * 处理短信发送状态返回事件。
     *
     * @param ctx      上下文
     * @param msg      收到的非会话类消息
     * @param callback 消息回调接口
     */
    public static void handleSmsStatus(Context ctx, IncomingMessage msg, IJucoreServiceCallback callback) {

        SmsPayload payload = new SmsPayload(msg.msg.pUTF8_Meta);

        int code = payload.code;
        if (562 == code) {

            // A null report ends handling here.
            SmsDeliveryReport smsSendPack = new VirtualNumberParser().parseSettings(payload.info);
            if (null == smsSendPack) {
                return;
            }

            // Reports for ids no longer pending, because they already timed out or were handled,
            // are ignored so the message status is not changed twice.
            if (!SmsTimeoutTask.pendingMsgIds.contains(smsSendPack.getTime())) {
                return;
            }

            Logger.log("VirtualNumberSmsStatusManage", "result = " + smsSendPack.getFlag() + " msgId = " + smsSendPack.getTime());
            AnalyticsReporter.sendEvent(ctx, "Messages Private Number",
                    "message_private_number_send_result", String.valueOf(smsSendPack.getFlag()), 0);

            // Flags 0 and 2 count as delivered. The id leaves the pending set first, so a timeout
            // that fires later does nothing. Flags 4 and 1 leave the id pending for the timeout
            // task. Any other flag marks the gateway inactive without removing the id.
            if (0 == smsSendPack.getFlag() ||
                    2 == smsSendPack.getFlag()) {
                long msgId = smsSendPack.getTime();
                SmsTimeoutTask.pendingMsgIds.remove(msgId);

                // 更新消息数据库状态
                ChatGroupMessage message = ChatGroupMessageTableOperation.findSelfMessage(ctx, msgId);
                if (null == message) {
                    return;
                }
                // Long SMS (type 102) and other messages use different update calls, both setting
                // status 4.
                if (102 == message.messageType) {
                    ChatGroupMessageTableOperation.updateReadStatusOrZero(ctx, msgId, 4);
                } else {
                    ChatGroupMessageTableOperation.updateReadStatusSelf(ctx, msgId, 4);
                }

                // 扣减短信余量
                ChatGroup group = ChatGroupDao.getChatGroupById(ctx, message.chatGroupId);
                if (null != group) {
                    // The group owner id is the own virtual number, so the sender-side counter of
                    // that number's plan is charged.
                    SmsStatusHandler.consumeTextQuota(true, group.groupOwnerId, group.authorityId);
                }

                // 更新界面状态
                boolean updateView = callback.virtualNumberSendSmsReturnStatus(smsSendPack.getFlag(), msgId);
                Logger.log("VirtualNumberSmsStatusManage", "updateView = " + updateView);
            } else if (4 == smsSendPack.getFlag()) {
                // 网关未激活时，按群组所有者号码请求短信网关
                if (!VirtualNumberGateway.active) {
                    // The report's time value is used as the message id to find the group owner's
                    // number, which then becomes the gateway request key.
                    ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.findSelfMessage(ctx, smsSendPack.getTime());
                    if (null != chatGroupMessage) {
                        ChatGroup group = ChatGroupDao.getChatGroupById(ctx, chatGroupMessage.chatGroupId);
                        if (null != group) {
                            PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean("" + group.authorityId,
                                    group.groupOwnerId);
                            if (null != phoneBean) {
                                // 获取网关
                                Vector<String> phoneNumberVector = new Vector<String>();
                                phoneNumberVector.add(phoneBean.formatCountryPrefix());
                                // The arguments 0 and 100 match the request that
                                // VirtualNumberGateway.requestGateway makes.
                                Jucore.getInstance()
                                        .getVirtualNumberInst()
                                        .GetSMSGateway(0, 100,
                                                phoneNumberVector);
                                AnalyticsReporter.sendEvent(ctx,
                                        "Messages Private Number",
                                        "message_private_number_getSmsGateWay",
                                        phoneBean.formatCountryPrefix(), 0);
                            }
                        }
                    }
                }
            } else if (1 != smsSendPack.getFlag()) {
                // 其他错误
                VirtualNumberGateway.active = false;
            }
        }
    }

    /**
     * 短信扣费
     *
     * @param isSent       false 接收方,true 发送方
     * @param phoneNumberA 虚拟号码
     */
    public static boolean consumeTextQuota(boolean isSent, String phoneNumberA, int authorityId) {

        // The result stays false when no plan is stored for the number.
        boolean remainCallPlan = false;
        Callplan callPlan = PrivateNumberTableOperation.findCallplanByPhone(phoneNumberA);
        if (null == callPlan) {
            Logger.log("VirtualNumberSmsStatusManage", "callplan is null . phoneNumber = " + phoneNumberA);
        } else if (!StringUtil.isEmpty(callPlan.productId) &&
                (callPlan.productId.equals("CM_AND_IAP_CALLINGPLAN_11") ||
                        callPlan.productId.equals("CM_AND_NEWCALLINGPLAN_01"))) {
            // Plans with either of these two product ids are not counted at all and always report
            // texts remaining.
            remainCallPlan = true;
        } else {
            if (isSent) {
                callPlan.usedTextsOut++;
            } else {
                callPlan.usedTextsIn++;
            }
            // The counter is saved even when it already exceeds the maximum.
            PrivateNumberTableOperation.insertCallPlan("" + authorityId, callPlan);
            // 判断剩余短信数
            int remainTexts = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
            // Remaining texts are max minus in minus out. With max 10, in 4 and out 6, the result
            // is 0 and true is returned; the next text gives -1 and false.
            if (remainTexts >= 0) {
                remainCallPlan = true;
            }
        }
        return remainCallPlan;
    }
}
