/*
 * Routes messages from the core client to feature handlers, choosing the handler by numeric
 * message type. connect builds an anonymous MessageListener, stores it in the static
 * messageListener field, and wires a new SessionCallback to the CallMsgManage singleton.
 * registerCallback supplies the IJucoreServiceCallback that is passed to every handler; until it
 * runs, handlers receive null. One-to-one messages enter through onMessage and group messages
 * through onGroupMessage, where they are rewrapped as IncomingMessage. Deletions enter through
 * onMessageDeleted. Each entry point returns at once when AppPackageUtil reports the vault app.
 */
package ws.cysano.im.service;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.friends.FriendMessageHandler;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.cleanup.MessageFileCleaner;
import ws.cysano.im.model.messages.readalert.ReadAlertPushHandler;
import ws.cysano.im.model.messages.voicemail.VoiceMailHandler;
import ws.cysano.im.model.notify.CircleMessageHandler;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.chat.callback.ServiceCallbackHandler;
import ws.cysano.im.ui.chat.listener.MessageListener;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.virtualnumber.receive.IncomingSmsHandler;
import ws.cysano.im.ui.chat.virtualnumber.receive.SmsStatusHandler;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;

public class MessageDispatcher implements ServiceCallbackHandler {
    private Context context; // Service context
    private IJucoreServiceCallback serviceCallback; // Service callback
    /**
     * Because this field is static, building any new dispatcher resets it to null, and the most
     * recent connect() call sets the listener that is kept.
     */
    public static MessageListener messageListener = null;
    public CallMsgManage callMsgManager; /* Manage voip messages */

    /**
     * The listener stays null until connect() is called.
     */
    public MessageDispatcher(Context context) {
        this.context = context;
        messageListener = null;
    }

    @Override
    public void connect() {
        registerListeners();
    }

    /**
     * Decodes pUTF8_Meta with the platform default charset, parses it as a JSON object and returns
     * element 0 of its "2" array; for example, meta {"2":["2_0"]} yields "2_0". A parse failure, a
     * missing key or an empty array is printed and yields "".
     */
    private static String parseMetaField(IncomingMessage msg) {
        String metaField = "";
        try {
            JSONObject jsonObject;
            JSONArray jsonArray;
            DtMessage dtMessage = msg.msg;
            String utf8MtOfIm = new String(dtMessage.pUTF8_Meta);
            jsonObject = new JSONObject(utf8MtOfIm);
            jsonArray = jsonObject.getJSONArray("2");
            metaField = jsonArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaField;
    }

    private void registerListeners() {
        messageListener = new MessageListener() {
            @Override
            public void onMessage(IncomingMessage msg) {
                if (AppPackageUtil.isVaultApp(context)) {
                    return;
                }
                /* Call message */
                if (msg.msg.enumMsgType == 6) {
                    // The boolean that removeFriendPubKey returns for the sender's user id picks
                    // the path: true delivers the call straight to CallMsgManage; false falls back
                    // to the meta field.
                    boolean hasPublicKey = new CryptoKeyManager()
                            .removeFriendPubKey(msg.fromUser.userID);

                    if (hasPublicKey) {
                        Logger.debug("kexinVoip", "haspublicKey");
                        BroadcastActions.sendBroadcast(
                                BroadcastActions.actionChatTalkActivityCallIn,
                                context);
                        CallMsgManage.getInstance().onCallMessageFrom(msg,
                                context, serviceCallback);
                    } else {
                        // Only a meta value of "2_0" is acted on, by storing remedy parameters
                        // through setCallRemedyParams. Any other value, including the "" that
                        // parseMetaField returns on failure, drops the message without notice.
                        String type = parseMetaField(msg);
                        if (type.equals("2_0")) {
                            Logger.debug("kexinVoip",
                                    "not havepublicKey, type=2_0");
                            BroadcastActions.sendBroadcast(
                                    BroadcastActions.actionChatTalkActivityCallIn,
                                    context);
                            CallMsgManage.setCallRemedyParams(
                                    "2_0", msg,
                                    serviceCallback, context);
                        }
                    }
                } else if (msg.msg.enumMsgType == 10
                        || msg.msg.enumMsgType == 15
                        || msg.msg.enumMsgType == 14
                        || msg.msg.enumMsgType == 13) {
                    // Types 10, 13, 14 and 15 all go to FriendMessageHandler with no further
                    // checks.
                    FriendMessageHandler.handleIncomingMessage(context, msg,
                            serviceCallback);
                } else if (msg.msg.enumMsgType == 17
                        || msg.msg.enumMsgType == 20
                        || msg.msg.enumMsgType == 21
                        || msg.msg.enumMsgType == 29
                        || msg.msg.enumMsgType == 30) {
                    // onMessage sends types 17, 20, 21, 29 and 30 here, while onGroupMessage sends
                    // only 17, 20 and 21 to this handler.
                    CircleMessageHandler.dispatch(context, msg, serviceCallback);
                } else
                if (msg.msg.enumMsgType == 1 || msg.msg.enumMsgType == 12
                        || msg.msg.enumMsgType == 60 || msg.msg.enumMsgType == 2
                        || msg.msg.enumMsgType == 5 || msg.msg.enumMsgType == 4
                        || msg.msg.enumMsgType == 3 || msg.msg.enumMsgType == 18
                        || msg.msg.enumMsgType == 16
                        || msg.msg.enumMsgType == 22
                        || msg.msg.enumMsgType == 24
                        || msg.msg.enumMsgType == 23
                        || 25 == msg.msg.enumMsgType
                        || 27 == msg.msg.enumMsgType
                        || 26 == msg.msg.enumMsgType
                        || 61 == msg.msg.enumMsgType
                        || 32 == msg.msg.enumMsgType
                        || 33 == msg.msg.enumMsgType
                        || 35 == msg.msg.enumMsgType
                        || 36 == msg.msg.enumMsgType) {

                    if (msg.msg.pUTF8_Meta.length == 0) {
                        // Nothing to handle without meta data
                    } else {
                        new CryptoKeyManager();
                        // userId is captured here only for the trace log further down.
                        long userId = msg.fromUser.userID;
                        if (msg.msg.enumMsgType == 1 || msg.msg.enumMsgType == 18 || msg.msg.enumMsgType == 2 ||
                                msg.msg.enumMsgType == 5 || msg.msg.enumMsgType == 4 || msg.msg.enumMsgType == 3 ||
                                msg.msg.enumMsgType == 60 || msg.msg.enumMsgType == 22 || msg.msg.enumMsgType == 24
                                || msg.msg.enumMsgType == 23 || 25 == msg.msg.enumMsgType
                                || 27 == msg.msg.enumMsgType
                                || 26 == msg.msg.enumMsgType
                                || 61 == msg.msg.enumMsgType
                                || 32 == msg.msg.enumMsgType
                                || 33 == msg.msg.enumMsgType
                                || 35 == msg.msg.enumMsgType
                                || 36 == msg.msg.enumMsgType) {
                            Logger.info("processMessage one2one", "msgId = "
                                    + msg.msg.msgId + " msgType = "
                                    + msg.msg.enumMsgType + " msgTime = "
                                    + msg.msgTimestamp);
                            // The online broadcast fires for every listed type except type 1 and
                            // the pair type 18 with subtype 82. For example, type 18 with subtype
                            // 5 broadcasts, but type 18 with subtype 82 does not.
                            if (!((msg.msg.enumMsgType == 18) && (msg.msg.msgSubType == 82)) && (msg.msg.enumMsgType !=1)) {
                                BroadcastActions.sendBroadcast(
                                        BroadcastActions.actionOnlineMsg,
                                        context);
                            }
                        }
                        // Dispatch runs for every type in the outer list that has meta, whether or
                        // not it broadcast. The fourth argument is null here, where onGroupMessage
                        // passes the original group message.
                        IncomingMessageHandler.dispatch(context, msg,
                                serviceCallback, null);

                        // Trace selected message types
                        if (msg.msg.enumMsgType == 1
                                || msg.msg.enumMsgType == 18
                                || msg.msg.enumMsgType == 2
                                || msg.msg.enumMsgType == 5
                                || msg.msg.enumMsgType == 4
                                || msg.msg.enumMsgType == 3
                                || msg.msg.enumMsgType == 60
                                || 61 == msg.msg.enumMsgType) {
                            // Only types 1, 2, 3, 4, 5, 18, 60 and 61 reach this point.
                            // onGroupMessage uses the same set.
                            SecretaryNotifier.triggerFriendNotify();

                            Logger.info("Trace Msg", "receive msg  userId = "
                                    + userId + " messageType="
                                    + msg.msg.enumMsgType + " msgId="
                                    + msg.msg.msgId);
                        }
                    }
                }
                /* Virtual number */
                else if (250 == msg.msg.enumMsgType
                        || 251 == msg.msg.enumMsgType
                        || 252 == msg.msg.enumMsgType
                        || 254 == msg.msg.enumMsgType) {
                    // Types 250, 251, 252 and 254 take PstnMessageHandler's call path; a fresh
                    // handler is built for each message.
                    new PstnMessageHandler().handleCallMessage(msg);
                }
                else if (50 == msg.msg.enumMsgType) {
                    // Type 50 is handled twice, first by SmsStatusHandler and then by
                    // PstnMessageHandler's service path, in that order.
                    SmsStatusHandler.handleSmsStatus(context, msg,
                            serviceCallback);
                    new PstnMessageHandler().handleServiceMessage(msg);
                }
                else if (253 == msg.msg.enumMsgType) {
                    // For type 253, the online broadcast is sent before IncomingSmsHandler
                    // processes the SMS.
                    BroadcastActions.sendBroadcast(
                            BroadcastActions.actionOnlineMsg, context);

                    IncomingSmsHandler.handleVirtualNumberSms(context, msg,
                            serviceCallback);
                } else if (249 == msg.msg.enumMsgType) {
                    VoiceMailHandler.handleVoiceMail(context, msg,
                            serviceCallback);
                } else if (40 == msg.msg.enumMsgType) {
                    ReadAlertPushHandler.handlePush(context, msg, serviceCallback);
                } else if (101 == msg.msg.enumMsgType) {
                    // Type 101 gets the same meta check and dispatch as the chat types, but no
                    // broadcast, notify or log. Any type not named anywhere in this chain is
                    // ignored.
                    if (msg.msg.pUTF8_Meta.length == 0) {
                        return;
                    }
                    IncomingMessageHandler.dispatch(context, msg,
                            serviceCallback, null);
                }
            }

            @Override
            public void onMessageDeleted(long msgId) {
                if (AppPackageUtil.isVaultApp(context)) {
                    return;
                }
                // removeMessageChunk turns the deleted id into a message id. Only a positive
                // result marks that message with status 3, drops it from the cleaner's pending set
                // and notifies the callback; zero or a negative result stops here.
                long delMsgId = MessageSender.removeMessageChunk(msgId);
                if (delMsgId > 0) {
                    ChatGroupMessageTableOperation.markMessagesReadedByMsgId(
                            context, delMsgId, 3);
                    MessageFileCleaner.pendingMessageIds.remove(delMsgId);
                    // The callback may not be registered yet, so it is only notified when set.
                    if (serviceCallback != null) {
                        serviceCallback.newCmdMessage();
                    }
                }
            }

            @Override
            public void onGroupMessage(IncomingGroupMessage msg) {
                if (AppPackageUtil.isVaultApp(context)) {
                    return;
                }
                // The log line comes before the meta check, so group messages with empty meta are
                // still logged.
                Logger.info("processMessage not one2one", "msgId = "
                        + msg.msg.msgId);
                if (msg.msg.pUTF8_Meta.length == 0) {
                    return;
                }

                /* Copy the group message into an IncomingMessage */
                IncomingMessage incomeMsg = new IncomingMessage();
                // Only these four fields are carried over. msg is assigned by reference, so the
                // wrapper and the group message share the same DtMessage.
                incomeMsg.fromUser = msg.fromUser;
                incomeMsg.msgTimestamp = msg.msgTimestamp;
                incomeMsg.msg = msg.msg;
                incomeMsg.msgFlag = msg.msgFlag;

                // Types 17, 20 and 21 skip group handling. Every other type, with no filtering,
                // goes to IncomingMessageHandler and then to GroupManager.
                if (incomeMsg.msg.enumMsgType == 17
                        || incomeMsg.msg.enumMsgType == 20
                        || incomeMsg.msg.enumMsgType == 21) {
                    CircleMessageHandler.dispatch(context, incomeMsg,
                            serviceCallback);
                } else {
                    IncomingMessageHandler.dispatch(context, incomeMsg,
                            serviceCallback, msg);

                    GroupManager.handleGroupMessage(context, incomeMsg, msg);
                }

                // Trace selected message types
                if (incomeMsg.msg.enumMsgType == 1
                        || incomeMsg.msg.enumMsgType == 18
                        || incomeMsg.msg.enumMsgType == 2
                        || incomeMsg.msg.enumMsgType == 5
                        || incomeMsg.msg.enumMsgType == 4
                        || incomeMsg.msg.enumMsgType == 3
                        || incomeMsg.msg.enumMsgType == 60
                        || 61 == incomeMsg.msg.enumMsgType) {
                    SecretaryNotifier.triggerFriendNotify();
                    Logger.info("Trace Msg", "receive Group msg  userId = "
                            + msg.fromUser + " messageType="
                            + incomeMsg.msg.enumMsgType + " msgId="
                            + incomeMsg.msg.msgId);
                }
            }
        };

        /* Callback for voip message */
        SessionCallback sessionCallback = new SessionCallback(context);
        /* Register callback for voip message manager */
        callMsgManager = CallMsgManage.getInstance();
        // A new SessionCallback is built on each connect and registered with the CallMsgManage
        // singleton. The public callMsgManager field holds that same singleton.
        sessionCallback.registerMange(callMsgManager);
    }

    /* Set the service callback */
    @Override
    public void registerCallback(IJucoreServiceCallback cb) {
        // The listener reads this field each time a message arrives, so the callback can be set
        // before or after connect and still takes effect from the next message.
        serviceCallback = cb;
    }

}
