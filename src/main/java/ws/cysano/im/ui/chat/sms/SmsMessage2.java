/*
 * Holds one phone SMS and converts between it and the app's group chat records. saveToChatGroups
 * writes each SMS into a chat group of type 9, keyed by the digits of its address, and creates
 * that group if needed; before saving, reverseState maps the SMS type and read flag to chat
 * values. loadMessages goes the other way: it reads a group's messages and passes them through
 * convertMessages and advanceState. For SMS types 1 and 2 with read 0 or 1, the two state mappings
 * undo each other, and date is kept as formatted text that parseDate turns back into epoch
 * milliseconds.
 */
package ws.cysano.im.ui.chat.sms;

import android.content.Context;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.PhoneNumbers;

public class SmsMessage2 {

    public static int KIND_ONE = 1;
    public static int KIND_TWO = 2;

    /**
     * This is the SMS provider's row _id; the constructors that do not take it leave it 0.
     */
    public int id;
    public String address;
    public String date; // "yyyy-MM-dd HH:mm:ss"
    public int read;
    public int status;
    public int type; // send or receive
    public String body;

    public SmsMessage2() {
    }

    public SmsMessage2(int id, String address, String date, int read, int status, int type, String body) {
        this.id = id;
        this.address = address;
        this.date = date;
        this.read = read;
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public SmsMessage2(String address, String date, int read, int status, int type, String body) {
        super();
        this.address = address;
        this.date = date;
        this.read = read;
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public void saveToChatGroups(List<SmsMessage2> smsMessage2s, int authorityId, long ownerId, Context context) {
        for (SmsMessage2 smsMessage2 : smsMessage2s) {
            saveMessage(authorityId, smsMessage2, ownerId, context);
        }
    }

    /**
     * The text must match the pattern from index 0, as the text produced by the SMS queries does.
     * It is read in the default time zone and returned as milliseconds since the epoch.
     */
    public long parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = sdf.parse(date, pos);
        return strtodate.getTime();
    }

    private void saveMessage(int authorityId, SmsMessage2 smsMessage2, long ownerId, Context context) {
        // Both helpers change the passed message itself, so after them its address, type and read
        // hold chat values.
        normalizeAddress(smsMessage2);
        reverseState(smsMessage2);
        // A result of 0 means no group exists yet for this address and authority. The new group
        // uses the digits-only address as both its id and its name.
        int groupId = ChatGroupDao.getIdByGroupId(smsMessage2.address, authorityId);
        if (groupId == 0) {
            ChatGroup group = new ChatGroup();
            group.authorityId = authorityId;
            group.groupName = smsMessage2.address;
            group.groupType = 9;
            group.groupId = smsMessage2.address;
            group.groupOwnerId = "" + ownerId;
            groupId = ChatGroupDao.insertChatGroup(group, context);
        }

        // This check runs after reverseState, so type 1 here is a message whose SMS type was not
        // 1. Those get flag 3 and all others get -1.
        int isSuccessFlag = -1;
        if (smsMessage2.type == 1) {
            isSuccessFlag = 3;
        }

        // The address and the body are each passed twice, and 9 matches the type of the group
        // created above.
        ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(smsMessage2.body,
                9, smsMessage2.type, smsMessage2.address, smsMessage2.read,
                isSuccessFlag, groupId, smsMessage2.address, smsMessage2.body);
        // The formatted date text is stored as the chat time, which convertMessages later reads
        // back.
        chatGroupMessage.time = smsMessage2.date;
        ChatGroupMessageTableOperation.insertMessageSimple(chatGroupMessage, context, authorityId);
    }

    /**
     * 电话号码规范化
     */
    private void normalizeAddress(SmsMessage2 smsMessage2) {
        smsMessage2.address = PhoneNumbers.digitsOnly(smsMessage2.address);
    }

    /**
     * 短信的类型与已读状态转换为聊天消息的状态
     */
    private void reverseState(SmsMessage2 smsMessage2) {
        // Worked mapping: SMS type 1 with read 0 becomes type 0 with read -2, and type 1 with read
        // 1 becomes type 0 with read -1. Any other type becomes type 1, with read 0 giving 3 and
        // any other read giving 4.
        int temp_type = smsMessage2.type;
        int temp_read = smsMessage2.read;
        if (1 == temp_type) {
            smsMessage2.type = 0;

            if (temp_read == 0) {
                smsMessage2.read = -2;
            } else {
                smsMessage2.read = -1;
            }
        } else {
            smsMessage2.type = 1;
            if (temp_read == 0) {
                smsMessage2.read = 3;
            } else {
                smsMessage2.read = 4;
            }

        }
    }

    public List<SmsMessage2> loadMessages(Context context, int groupId, int authorityId) {
        List<SmsMessage2> smsMessage2s = new ArrayList<SmsMessage2>();
        // Group id 0 is treated as no group and yields an empty list.
        if (groupId != 0) {
            List<ChatGroupMessage> chatGroupMessages = ChatGroupMessageTableOperation.getMessagesInChatGroup(context,
                    authorityId, groupId);
            // Change to the SmsMessage2

            ChatGroup chatGroup = ChatGroupDao.getChatGroupById(context, groupId);
            // chatGroup supplies the address for every converted message, so the group lookup must
            // succeed.
            convertMessages(chatGroupMessages, smsMessage2s, chatGroup);

        }
        return smsMessage2s;
    }

    public List<Integer> findGroupIds(Context context, SmsMessage2 smsMessage2, int authorityId, long ownerId) {
        normalizeAddress(smsMessage2);
        // The ids come from owner and authority alone; normalizing the address only rewrites the
        // passed message.
        return ChatGroupDao.getIdsByOwnerAndAuthority(ownerId, authorityId);
    }

    /**
     * 数据格式的转换
     */
    public void convertMessages(List<ChatGroupMessage> chatGroupMessages, List<SmsMessage2> smsMessage2s, ChatGroup chatGroup) {
        // Each message takes the group's groupId as its address and status -1. isSelf and
        // isReadedFlag go into type and read before advanceState maps them.
        for (ChatGroupMessage chatGroupMessage : chatGroupMessages) {
            // (String address, String date, int read, int status, int type, String body)
            SmsMessage2 smsMessage2 = new SmsMessage2(chatGroup.groupId, chatGroupMessage.time,
                    chatGroupMessage.isReadedFlag, -1, chatGroupMessage.isSelf, chatGroupMessage.message);
            advanceState(smsMessage2);
            smsMessage2s.add(smsMessage2);
        }
    }

    /**
     * 聊天消息的状态转换回短信的类型与已读状态
     */
    public void advanceState(SmsMessage2 smsMessage2) {
        // Inverse of reverseState: chat type 0 returns SMS type 1, with read -2 giving 0. Any
        // other chat type returns type 2, with read 3 giving 0. Every other read value gives 1.
        int temp_type = smsMessage2.type;
        int temp_read = smsMessage2.read;

        if (temp_type == 0) {
            smsMessage2.type = 1;

            if (-2 == temp_read) {
                smsMessage2.read = 0;
            } else {
                smsMessage2.read = 1;
            }
        } else {
            smsMessage2.type = 2;
            if (3 == temp_read) {
                smsMessage2.read = 0;
            } else {
                smsMessage2.read = 1;
            }

        }
    }

}
