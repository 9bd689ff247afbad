/*
 * Shows dialogs about a virtual number's record and, from them, opens number management, a number
 * selection screen or a refill chat. The two entry methods store their localnumber argument in the
 * static pendingNumber. They filter the user's query_text numbers to the record's country and
 * choose a dialog by how many remain: several, one or none. Picking the single number calls
 * openRefillChat. That method parses both ids and creates the refill group with its notification
 * through createRefillGroup. It then sends any pending value as a new message built by
 * createGroupMessage, clears pendingNumber and opens ChatListViewActivity.
 */
package ws.cysano.im.ui.chat.numbers.sender;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class VirtualNumberDialogs {
    /**
     * Static state shared by all callers: set by both entry methods, then consumed and reset to
     * empty by openRefillChat. A later entry call overwrites a value that has not yet been
     * consumed.
     */
    public static String pendingNumber = "";

    public static void showNumberOutOfUseDialog(int userId, String dest, String localnumber,
            final Context context, String foldName) {
        // Stored before any lookup, so it stays set even when the out-of-balance dialog is shown
        // and no refill chat follows.
        pendingNumber = localnumber;
        // dest is the number whose record is looked up; the foldName argument is what the dialogs
        // pass on as their destination.
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean2(""
                + userId, dest);
        if (phoneBean == null) {
            Logger.log("ChooseVirtualNumberDialog",
                    "generateDialogForOutOfUse Get phoneBean empty = " + dest);
            showOutOfBalanceDialog(context);
            return;
        }
        ArrayList<PhoneBean> phoneList = PrivateNumberTableOperation
                .queryPhoneNumbers("" + userId, "query_text");
        phoneList = PhoneNumberUtils.filterByCountry(
                phoneBean.countryCode, phoneList);
        int size = phoneList.size();
        // Example: three query_text numbers, two of them with the record's country code, give size
        // 2 and the selection dialog.
        if (size > 1) {
            // choose from multi numbers
            showSelectOtherNumberDialog(phoneBean, phoneList, foldName, context);
        } else if (size == 1) {
            // choose from one number
            showSingleOtherNumberDialog(phoneBean, phoneList, foldName, context);
        } else if (size == 0) {
            showCheckNumberDialog(phoneBean, phoneList, foldName, context);
        }
    }

    /**
     * Variant that takes the record directly. With a null phoneBean the list stays unfiltered and
     * every dialog method below then shows nothing, although pendingNumber has already been set.
     */
    public static void showOutOfUseDialogForBean(int userId, PhoneBean phoneBean, String foldName, String localnumber,
                                    final Context context) {
        pendingNumber = localnumber;
        ArrayList<PhoneBean> phoneList = PrivateNumberTableOperation.queryPhoneNumbers(""+userId , "query_text");
        if (phoneBean != null) {
            phoneList = PhoneNumberUtils.filterByCountry(phoneBean.countryCode, phoneList);
        }
        int size = phoneList.size();
        if (size > 1) {
            showSelectOtherNumberDialog(phoneBean, phoneList, foldName, context);
        } else if (size == 1) {
            showSingleOtherNumberDialog(phoneBean, phoneList, foldName, context);
        } else if (size == 0) {
            showCheckNumberDialog(phoneBean, phoneList, foldName, context);
        }
    }
    /**
     * Several candidates: the second button sends the whole filtered list to the selection screen
     * with the query_text title and marks the caller as ChatListViewActivity. It passes dest as
     * both phone_number and extra_dest_phone_number, and no result is awaited.
     */
    public static void showSelectOtherNumberDialog(final PhoneBean phoneBean,
                                       final ArrayList<PhoneBean> phoneList, final String dest,
                                       final Context context) {
        if (phoneBean != null) {
            final ThreeButtonDialog dialog = new ThreeButtonDialog(context);
            dialog.setTitle(R.string.info);
            dialog.setMessage(context
                    .getResources()
                    .getString(
                            R.string.private_number_unuse,
                            phoneBean.displayName
                                    + " "
                                    + phoneBean
                                    .formatLocalNumber()));
            dialog.setFirstButton(R.string.private_number_check,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context,
                                    PrivatePhoneNumberManagerActivity.class);
                            context.startActivity(intent);
                        }
                    });
            dialog.setSecondButton(R.string.private_number_other_send,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context,
                                    PrivatePhoneNumberSelectToUseActivity.class);
                            intent.putExtra("from",
                                    "ChatListViewActivity");
                            intent.putExtra("title",
                                    "query_text");
                            intent.putParcelableArrayListExtra(
                                    "phone_list", phoneList);
                            intent.putExtra("phone_number", dest);
                            intent.putExtra("extra_dest_phone_number", dest);
                            context.startActivity(intent);
                        }
                    });
            dialog.setThirdButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * 一个副号匹配，通过副号选择或添加副号
     */
    private static void showSingleOtherNumberDialog(final PhoneBean phoneBean,
                                         final List<PhoneBean> phoneList, final String dest,
                                         final Context context) {
        // Nothing is shown without a record, as in the other dialog methods here.
        if (phoneBean != null) {
            final ThreeButtonDialog dialog = new ThreeButtonDialog(context);
            dialog.setTitle(R.string.info);
            dialog.setMessage(context
                    .getResources()
                    .getString(
                            R.string.private_number_unuse,
                            phoneBean.displayName
                                    + " "
                                    + phoneBean
                                    .formatLocalNumber()));
            dialog.setFirstButton(R.string.private_number_check,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context,
                                    PrivatePhoneNumberManagerActivity.class);
                            context.startActivity(intent);
                        }
                    });
            dialog.setSecondButton(R.string.private_number_other_send,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // The single candidate's number becomes the authority id and its
                            // formatted number becomes the refill message text, while dest becomes
                            // the group id.
                            if (phoneList != null) {
                                PhoneBean pb = phoneList.get(0);
                                if (pb != null) {
                                    openRefillChat(context, dest,
                                            pb.phoneNumber,
                                            pb.formatLocalNumber());
                                }
                            }
                        }
                    });
            dialog.setThirdButton(R.string.cancel, null);
            dialog.show();
        }
    }

    private static void showCheckNumberDialog(final PhoneBean phoneBean,
                                        List<PhoneBean> phoneList, String dest, final Context context) {
        // No candidate: a two-button dialog whose positive button opens number management.
        if (phoneBean != null) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(R.string.info);

            dialog.setMessage(context
                    .getResources()
                    .getString(
                            R.string.private_number_unuse,
                            phoneBean.displayName
                                    + " "
                                    + phoneBean
                                    .formatLocalNumber()));
            dialog.setPositiveButton(R.string.private_number_check,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context,
                                    PrivatePhoneNumberManagerActivity.class);
                            context.startActivity(intent);
                        }
                    });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * Public counterpart shown when showNumberOutOfUseDialog finds no record; it offers only
     * number management or cancel.
     */
    public static void showOutOfBalanceDialog(final Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.info);
        dialog.setMessage(context.getResources().getString(
                R.string.pn_chat_out_of_balance));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(context.getResources().getString(
                R.string.private_number_check), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,
                        PrivatePhoneNumberManagerActivity.class);
                context.startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Creates the refill chat group and stores the refill notification in it.
     */
    public static ChatGroup createRefillGroup(long myNumberId,
                                       long authorityId, String refillMessage, Context context) {
        // Obtains the chat group of type 10 keyed by myNumberId, the current user and authorityId.
        ChatGroup group = IncomingMessageHandler.obtainChatGroup(context,
                myNumberId, 10,
                AppDataManager.peekInstance().getCurrentUserId(), authorityId);
        ChatGroupMessage msg = new ChatGroupMessage();
        // The notification message carries the refill text, myNumberId as a string, the group, the
        // current time in milliseconds and type 105. It is stored under the group's authority id
        // and type.
        msg.compositeReceiveVirtualNumberRefillNotificationMsg(refillMessage,
                String.valueOf(myNumberId), group, new Date().getTime(),
                105);
        ChatGroupMessageTableOperation.insertMessage(msg,
                context, group.authorityId, group.groupType);
        return group;
    }

    public static void openRefillChat(Context context, String myNumberIdString,
                                      String authorityIdString, String refillMessage) {
        // Both ids start at 0 but are used only after both parses succeed.
        long myNumberId = 0;
        long authorityId = 0;
        ChatGroup group = null;
        // authorityIdString passes through digitsOnly before parsing, while myNumberIdString is
        // parsed as given. Any parse failure returns before a group is created, pendingNumber is
        // cleared or a screen opens, so the pending value survives.
        authorityIdString = PhoneNumberUtils.digitsOnly(authorityIdString);
        try {
            authorityId = Long.parseLong(authorityIdString);
            myNumberId = Long.parseLong(myNumberIdString);
        } catch (NumberFormatException e) {
            // invalid refill number
            return;
        }
        group = createRefillGroup(myNumberId, authorityId,
                refillMessage, context);
        // The pending value is sent once. A type 100 message with read flag 0, send/receive type 3
        // and extra "0" is stored in the new group. Its allocated message id goes to
        // sendVirtualNumberText with the application context, and pendingNumber is then emptied so
        // a later refill chat does not send it again.
        if (!StringUtil.isEmpty(pendingNumber) && group != null) {
            ChatGroupMessage msg = createGroupMessage(pendingNumber,
                    100,
                    pendingNumber, "", 0,
                    3,
                    "0", "" + myNumberId, group);
            ChatMessageHelper.sendVirtualNumberText(
                    "" + myNumberId, pendingNumber,
                    msg.jucoreMsgId, "" + authorityId, 0, "",
                    AppDataManager.peekInstance().getContext());
            pendingNumber = "";
        }
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        // groupId carries the raw myNumberIdString, while myVirtualNumber carries the parsed
        // authority id as a long.
        intent.putExtra("groupId", myNumberIdString);
        intent.putExtra("myVirtualNumber", authorityId);
        intent.putExtra("contactVirtualNumberName",
                PhoneNumberUtils.formatDisplay(myNumberIdString));
        // NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP removes activities
        // above an existing ChatListViewActivity in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Allocates a message id from the Jucore message instance first, so the stored row and any
     * later send share it. It then builds the message for group2 and stores it under
     * group2.authorityId, and the returned row id is written back into msg.id.
     */
    public static ChatGroupMessage createGroupMessage(String senderNumber,
                                               int messageType, String localNumberPrefix, String mimeType,
                                               int isReadedFlag, int sendReceiveType, String extra,
                                               String localNumber, ChatGroup group2) {

        // write message to db
        long jucoreMsgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();
        ChatGroupMessage msg = null;

        msg = ChatGroupMessage.getInstance(senderNumber,
                messageType, 1, localNumber,
                10,
                sendReceiveType, group2.id, null, localNumberPrefix, isReadedFlag,
                mimeType, extra, jucoreMsgId);

        msg.id = ChatGroupMessageTableOperation.insertMessageSimple(msg,
                AppDataManager.peekInstance().getContext(),
                group2.authorityId);
        return msg;
    }
}
