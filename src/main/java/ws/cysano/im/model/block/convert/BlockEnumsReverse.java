/*
 * Turns block-encoded values from a ChatMessageRecord back into ChatGroupMessage field values, the
 * opposite direction of BlockEnumsConvert. In the block encoding isSelf 0 is the sending side,
 * since convertSelfFlag maps source 1 to 0. Some pairs round-trip exactly, such as message types
 * and the receiver delete states 10 and 11. Others, such as lock level, collapse several block
 * values into one, so the source detail is not recovered. Methods meeting an unmapped value either
 * throw BlockConvertException or fall back to a default.
 */
package ws.cysano.im.model.block.convert;

import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.StringUtil;

/**
 * maps block enums back to ChatGroupMessage values
 *
 */
public class BlockEnumsReverse {
    /**
     * convert msg type
     */
    public static int reverseMessageType(int msgType) throws BlockConvertException {
        // Inverse of the convertMessageType table; for example block 1 gives 2 and block 22 gives
        // 6, while unlisted values such as 6 throw.
        int reversed = -1;
        switch (msgType) {
            case 0:
                reversed = 0;
                break;
            case 1:
                reversed = 2;
                break;
            case 2:
                reversed = 5;
                break;
            case 3:
                reversed = 4;
                break;
            case 4:
                reversed = 3;
                break;
            case 5:
                reversed = 18;
                break;
            case 7:
                reversed = 60;
                break;
            case 8:
                reversed = 61;
                break;
            case 17:
                reversed = 17;
                break;
            case 22:
                reversed = 6;
                break;
            case 1000:
                reversed = 100;
                break;
            case 1001:
                reversed = 102;
                break;
            case 1002:
                reversed = 103;
                break;
            case 1003:
                reversed = 104;
                break;
        }
        if (-1 == reversed) {
            throw new BlockConvertException("BlockEnumsReverse convertMessageType error. msgType = " + msgType);
        }
        return reversed;
    }

    /**
     * Strict swap of 0 and 1; any other value throws, unlike convertSelfFlag, which folds such
     * values into 0.
     */
    public static int reverseSelf(int self) throws BlockConvertException {
        int reversed = -1;
        switch (self) {
            case 0:
                reversed = 1;
                break;
            case 1:
                reversed = 0;
                break;
        }
        if (-1 == reversed) {
            throw new BlockConvertException("BlockEnumsReverse convertMessageSelf error. self = " + self);
        }
        return reversed;
    }

    public static String reverseText(String sendTime) {
        // Counterpart of BlockEnumsConvert.formatText for the send time.
        return DateTimeUtil.formatUnixTimeFull(sendTime);
    }

    public static int reverseReadFlag(ChatMessageRecord record) throws BlockConvertException {
        // -2 is the receiver default, returned when nothing marks the message as read.
        int status = -2;
        // is sender
        if (0 == record.isSelf) {
            // Sender rules apply in order: types 1000 to 1002 give 4, then msgStatus 0 gives 10, 1
            // gives 0, 3 or 5 give 3, and 6, 7, 8 or a positive readedCount give 4.
            if (1000 == record.messageType || 1001 == record.messageType || 1002 == record.messageType) {
                status = 4;
            } else if (0 == record.msgStatus) {
                status = 10;
            } else if (1 == record.msgStatus) {
                status = 0;
            } else if (3 == record.msgStatus || 5 == record.msgStatus) {
                status = 3;
            } else if (6 == record.msgStatus || record.readedCount > 0) {
                status = 4;
            } else if (7 == record.msgStatus || 8 == record.msgStatus) {
                status = 4;
            } else {
                // A sender with any other msgStatus, such as 2 with readedCount 0, throws.
                throw new BlockConvertException("BlockEnumsReverse convertIsReadFlag error. cloudMsgBlockData = " + record);
            }
        }
        // is receiver
        else {
            // Receivers get -1 for types 1000 to 1002 or any positive read count, else -2.
            if (1000 == record.messageType || 1001 == record.messageType || 1002 == record.messageType) {
                status = -1;
            } else if (record.readedCount > 0) {
                status = -1;
            } else {
                status = -2;
            }
        }
        return status;
    }

    public static int reverseStatus(ChatMessageRecord record) {
        int reversed = -2;

        // is sender
        if (0 == record.isSelf) {
            // msgStatus 7 and 8 undo getStatus's mapping of isDeleteFromRemote -1 and 1; a
            // positive deleteCount also gives 1.
            if (7 == record.msgStatus) {
                reversed = -1;
            } else if (8 == record.msgStatus || record.deleteCount > 0) {
                reversed = 1;
            } else {
                reversed = 0;
            }
        }
        // is receiver
        else {
            // Receiver sub-status 18 and 19 restore the delete flags 10 and 11 set by
            // getDeleteStatus; other values give -2.
            if (18 == record.msgSubStatus) {
                reversed = 10;
            } else if (19 == record.msgSubStatus) {
                reversed = 11;
            } else {
                reversed = -2;
            }
        }
        return reversed;
    }

    /**
     * get lock level
     *
     * @param record
     * @return
     */
    public static int reverseLockLevel(ChatMessageRecord record) {
        int lockLevel = 3;
        // Every time-lock level collapses to 1, so the lock duration is not recovered; 8 gives 2,
        // and everything else, including 9, gives 3, matching the forward mapping of 3 to 9.
        switch (record.lockLevel) {
            case 0:
                lockLevel = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:// time lock
            {
                lockLevel = 1;
            }
            break;
            case 8:
            {
                lockLevel = 2;
            }
            break;
            default: {
                lockLevel = 3;
            }
            break;
        }
        return lockLevel;
    }

    public static String reverseContent(ChatMessageRecord record) {
        String content = "";
        // is sender
        if (0 == record.isSelf) {
            // For a sender, the read time is used once the message was read, and state 8 then
            // overwrites it with lockBeginOrDeleteTime; that override depends on the second check
            // running after the first.
            if ((6 == record.msgStatus || record.readedCount > 0)
                    && !StringUtil.isEmpty(record.senderReceivedReceiverReadTime)) {
                content = DateTimeUtil.parseToUnixSeconds(record.senderReceivedReceiverReadTime);
            }
            if (8 == record.msgStatus && !StringUtil.isEmpty(record.lockBeginOrDeleteTime)) {
                content = DateTimeUtil.parseToUnixSeconds(record.lockBeginOrDeleteTime);
            }
        }
        // is receiver
        else {
            // A receiver uses the read time whenever it is present; otherwise an empty string is
            // returned.
            if (!StringUtil.isEmpty(record.senderReceivedReceiverReadTime)) {
                content = DateTimeUtil.parseToUnixSeconds(record.senderReceivedReceiverReadTime);
            }
        }
        return content;
    }

    public static int reverseIsFile(ChatMessageRecord record) {
        int isFile = 0;
        // msgStatus 5 through 8 give 1; all others give 0.
        if (5 == record.msgStatus
                || 6 == record.msgStatus
                || 7 == record.msgStatus
                || 8 == record.msgStatus) {
            isFile = 1;
        }
        return isFile;
    }

    public static String reverseLockTime(ChatMessageRecord record) {
        String lockTime = "";
        // Only a read sender message with a non-empty read time gets a value; receivers always get
        // an empty string.
        if (6 == record.msgStatus
                || record.readedCount > 0) {
            if (!StringUtil.isEmpty(record.senderReceivedReceiverReadTime)) {
                // is sender
                if (0 == record.isSelf) {
                    lockTime = DateTimeUtil.normalizeDateTime(record.senderReceivedReceiverReadTime);
                }
            }
        }
        return lockTime;
    }

    public static String reverseDocTitle(ChatMessageRecord record) {
        String title = "";
        // Only type 8 gets a title: a leading space followed by the formatted size of
        // fileTimeDuration.
        if (8 == record.messageType) {
            title = " " + PrivateDocUtils.formatSize(record.fileTimeDuration);
        }
        return title;
    }

    public static int reverseCount(ChatMessageRecord record) {
        int count = 0;
        // Type 22 parses the count back from fileDescribeInfo, where getFileDescribe stored
        // messageHigh; non-numeric text falls back to 0 through the catch.
        if (22 == record.messageType) {
            if (!StringUtil.isEmpty(record.fileDescribeInfo)) {
                try {
                    count = Integer.parseInt(record.fileDescribeInfo);
                } catch (Exception e) {
                    count = 0;
                }
            }
        }
        return count;
    }
}
