/*
 * Translates a ChatGroupMessage's fields into the block encoding: message type, sender flag,
 * delivery status, lock level, counts, times and file details. Each static method reads only the
 * message it is given and returns one block field, so callers can fill a block in any order.
 * convertMessageType and getStatus throw BlockConvertException when no rule matches, while others
 * such as getLockLevel and getDeleteStatus return -1 or 0 for unmapped values. BlockEnumsReverse
 * holds the opposite direction.
 */
package ws.cysano.im.model.block.convert;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.StringUtil;

/**
 * maps ChatGroupMessage values to block enums
 */
public class BlockEnumsConvert {

    public static String getContent(ChatGroupMessage cgm) {
        String content = "";
        // Types 2 and 102 swap the first scompress in the path for fcompress, so
        // /a/scompress/x.jpg becomes /a/fcompress/x.jpg; a null message throws
        // NullPointerException.
        if (2 == cgm.messageType) {
            content = cgm.message.replaceFirst("scompress", "fcompress");
        } else if (5 == cgm.messageType) {
            // Type 5 keeps only the file name and rebases it onto the chat video directory; every
            // type not listed returns an empty string.
            String fileName = new File(cgm.message).getName();
            content = StoragePaths.chatVideosDir + fileName;
        } else if (61 == cgm.messageType) {

            content = cgm.subPath;
        } else if (102 == cgm.messageType) {
            content = cgm.message.replaceFirst("scompress", "fcompress");
        }
        return content;
    }

    /**
     * Fixed table, exactly inverted by BlockEnumsReverse.reverseMessageType for all 14 entries;
     * for example 2 becomes 1 and 5 becomes 2.
     */
    public static int convertMessageType(int msgType) throws BlockConvertException {
        int t = -1;
        switch (msgType) {
            case 0:
                t = 0;
                break;
            case 2:
                t = 1;
                break;
            case 3:
                t = 4;
                break;
            case 4:
                t = 3;
                break;
            case 5:
                t = 2;
                break;
            case 6:
                t = 22;
                break;
            case 17:
                t = 17;
                break;
            case 18:
                t = 5;
                break;
            case 60:
                t = 7;
                break;
            case 61:
                t = 8;
                break;
            case 100:
                t = 1000;
                break;
            case 102:
                t = 1001;
                break;
            case 103:
                t = 1002;
                break;
            case 104:
                t = 1003;
                break;
        }
        // -1 is never a mapped result, so it marks an unlisted type such as 1, which throws.
        if (-1 == t) {
            throw new BlockConvertException("BlockEnumsConvert convertMessageType error . msgtype = " + msgType);
        }
        return t;
    }

    /**
     * Source 0 becomes 1 and every other value, not just 1, becomes 0; unlike reverseSelf this
     * never throws.
     */
    public static int convertSelfFlag(int self) {
        int result = 0;
        switch (self) {
            case 0:
                result = 1;
                break;
        }
        return result;
    }

    public static String formatText(String date) {
        return DateTimeUtil.toUnixSeconds(date);
    }

    public static int getStatus(ChatGroupMessage cgm) throws BlockConvertException {
        // Each rule returns at once, so the order of the checks decides the result.
        int status = -1;
        // is sender
        if (1 == cgm.isSelf) {
            // For types 100, 102 and 103, isReadedFlag 10, 4 and 0 give 1, 2 and 3; any other flag
            // falls through to the general sender rules below.
            if (100 == cgm.messageType || 102 == cgm.messageType || 103 == cgm.messageType) {
                if (10 == cgm.isReadedFlag) {
                    status = 1;
                    return status;
                } else if (4 == cgm.isReadedFlag) {
                    status = 2;
                    return status;
                } else if (0 == cgm.isReadedFlag) {
                    status = 3;
                    return status;
                }
            }
            // isReadedFlag 0 is tested before the delete flags, so isReadedFlag 0 with
            // isDeleteFromRemote 1 yields 1, not 8. Example: isReadedFlag 3, isDeleteFromRemote 0
            // and deliverConfirm 1 give 5.
            if (0 == cgm.isReadedFlag) {
                status = 1;
                return status;
            } else if (-1 == cgm.isDeleteFromRemote) {
                status = 7;
                return status;
            } else if (1 == cgm.isDeleteFromRemote) {
                status = 8;
                return status;
            } else if (3 == cgm.isReadedFlag) {
                if (1 == cgm.deliverConfirm) {
                    status = 5;
                    return status;
                } else {
                    status = 3;
                    return status;
                }
            } else if (4 == cgm.isReadedFlag) {
                status = 6;
                return status;
            }
        }
        // is receiver
        else {
            // Any isSelf other than 1 counts as receiver; types 100, 102 and 103 give 0 whatever
            // the flags.
            if (100 == cgm.messageType || 102 == cgm.messageType || 103 == cgm.messageType) {
                status = 0;
                return status;
            } else if (0 == cgm.receiverReceivedFlag) {
                status = 21;
                return status;
            } else if (1 == cgm.receiverReceivedFlag || 2 == cgm.receiverReceivedFlag) {
                status = 20;
                return status;
            }
        }
        // Reached when no rule matched, such as a sender with isReadedFlag 2 and
        // isDeleteFromRemote 0, or a receiver with receiverReceivedFlag 3.
        throw new BlockConvertException("BlockEnumsConvertconvertMsgStatus error. cgm = " + cgm);
    }

    public static int getDeleteStatus(ChatGroupMessage cgm) {
        int status = 0;
        // Only isSelf exactly 0 is checked; isDeleteFromRemote 10 and 11 map to 18 and 19, which
        // reverseStatus turns back into 10 and 11.
        if (cgm.isSelf == 0) {
            if (10 == cgm.isDeleteFromRemote) {
                status = 18;
            }
            else if (11 == cgm.isDeleteFromRemote) {
                status = 19;
            }
        }
        return status;
    }

    public static int getLockLevel(ChatGroupMessage cgm) {
        int lockLevel = -1;
        // Levels 2 and 3 map straight to 8 and 9; level 1 is split by lockTime, and any other
        // level gives -1.
        if (0 == cgm.lockLevel) {
            lockLevel = 0;
        } else if (1 == cgm.lockLevel) {
            // lockTime is matched as decimal text, so 720 gives 4 and 30 gives 10; unlisted text
            // leaves -1, and a null lockTime throws NullPointerException.
            if (cgm.lockTime.equals(String.valueOf(5))) {
                lockLevel = 1;
            } else if (cgm.lockTime.equals(String.valueOf(15))) {
                lockLevel = 2;
            } else if (cgm.lockTime.equals(String.valueOf(60))) {
                lockLevel = 3;
            } else if (cgm.lockTime.equals(String.valueOf(12 * 60))) {
                lockLevel = 4;
            } else if (cgm.lockTime.equals(String.valueOf(24 * 60))) {
                lockLevel = 5;
            } else if (cgm.lockTime.equals(String.valueOf(7 * 24 * 60))) {
                lockLevel = 6;
            } else if (cgm.lockTime.equals(String.valueOf(30 * 24 * 60))) {
                lockLevel = 7;
            } else if (cgm.lockTime.equals(String.valueOf(1 * 30))) {
                lockLevel = 10;
            } else if (cgm.lockTime.equals(String.valueOf(3 * 60))) {
                lockLevel = 11;
            }
        } else if (2 == cgm.lockLevel) {
            lockLevel = 8;
        } else if (3 == cgm.lockLevel) {
            lockLevel = 9;
        }
        return lockLevel;
    }

    public static String getLockTimeText(ChatGroupMessage cgm) {
        // message is sender
        if (1 == cgm.isSelf) {
            // Only a sender with isDeleteFromRemote 1 and a non-empty lockBeginTime gets text;
            // every other case returns an empty string.
            if (1 == cgm.isDeleteFromRemote) {
                if (!StringUtil.isEmpty(cgm.lockBeginTime)) {
                    return DateTimeUtil.formatUnixMinutes(cgm.lockBeginTime);
                }
            }
        }
        return "";
    }

    public static int getReadCount(ChatGroupMessage cgm) {
        // The starting 1 is always overwritten. A positive readedCount wins on both sides;
        // otherwise a sender gets 1 only with isReadedFlag 4, and a receiver gets 1 only with
        // isReadedFlag -1.
        int count = 1;
        if (1 == cgm.isSelf) {
            if (cgm.readedCount > 0) {
                count = cgm.readedCount;
            } else if (4 == cgm.isReadedFlag) {
                count = 1;
            } else {
                count = 0;
            }
        } else {
            if (cgm.readedCount > 0) {
                count = cgm.readedCount;
            } else if (-1 != cgm.isReadedFlag) {
                count = 0;
            } else {
                count = 1;
            }
        }
        return count;
    }

    public static int getDeleteCount(ChatGroupMessage cgm) {
        // The starting 1 is always overwritten; without a positive deleteCount a sender counts 1
        // only when isDeleteFromRemote is 1, and a receiver gets 0.
        int count = 1;
        // is sender
        if (1 == cgm.isSelf) {
            // has delete count
            if (cgm.deleteCount > 0) {
                count = cgm.deleteCount;
            }
            else if (1 == cgm.isDeleteFromRemote) {
                count = 1;
            } else {
                count = 0;
            }
        }
        // is receiver
        else {
            // has delete count
            if (cgm.deleteCount > 0) {
                count = cgm.deleteCount;
            }
            // receive delete count = 0
            else {
                count = 0;
            }
        }
        return count;
    }

    public static String getSenderReadTime(ChatGroupMessage cgm) {
        String senderReadTime = "";
        // is sender
        if (1 == cgm.isSelf) {
            // The sender side formats the receiver read time, the receiver side formats
            // lockBeginTime with a different formatter; empty inputs leave an empty string.
            if (!StringUtil.isEmpty(cgm.senderReceivedReceiverReadTime)) {
                senderReadTime = DateTimeUtil.formatDateMinutes(cgm.senderReceivedReceiverReadTime);
            }
        } else {
            if (!StringUtil.isEmpty(cgm.lockBeginTime)) {
                senderReadTime = DateTimeUtil.formatUnixTimeFull(cgm.lockBeginTime);
            }
        }
        return senderReadTime;
    }

    public static int getGiftType(ChatGroupMessage cgm) {
        return cgm.giftType;
    }

    public static String getFileDescribe(ChatGroupMessage cgm) {
        String info = "";
        // Type 6 stores messageHigh as text, which BlockEnumsReverse.reverseCount parses back for
        // the mapped type 22.
        if (6 == cgm.messageType) {
            info = cgm.messageHigh + "";
        } else {
            info = cgm.fileDescribeInfo;
        }
        return info;
    }

    public static long getFileDuration(ChatGroupMessage cgm) {
        // Type 61 takes the duration from the document manifest at the message path, read with
        // pwdId as text; if no manifest is read, or for other types, fileTimeDuration is returned.
        if (61 == cgm.messageType) {
            File file = new File(cgm.message);
            PrivateDocData pdd = PrivateDocUtils.readManifest(file, cgm.pwdId + "");
            if (null != pdd) {
                return pdd.duration;
            }
        }
        return cgm.fileTimeDuration;
    }
}
