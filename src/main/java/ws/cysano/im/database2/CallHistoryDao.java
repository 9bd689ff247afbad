/*
 * Moves call-log data between encrypted SQLite databases that DatabaseManager opens with a
 * password. getDatabase holds the calllog and tb_private_history tables, and getFriendDatabase
 * holds callHistoryTable and KVirtualNumberCallHistoryTable. The load methods turn rows into
 * CallRecord, HistoryBean or Friend objects, resolving names through the in-memory friend list or
 * contact lookups. The save methods write those objects into the friend tables in a column
 * encoding that loadCallHistory and loadVirtualNumberHistory decode again. Exceptions are printed
 * and swallowed, so a failure part way through yields whatever was gathered or written up to that
 * point.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * All methods are static and hold no state; each one that opens a database passes it to a
 * closeCursor helper in a finally block, so no handle is kept between calls.
 */
public class CallHistoryDao {

    // Loads the VoIP call log entries whose caller is a known friend.
    public static List<CallRecord> loadVoipCallLogs(String pwd) {
        // The friend list is fetched before the query so each row's kId can be matched in memory;
        // peekInstance must already return an initialised AppDataManager or this line throws
        // before the try block.
        FriendList friends = AppDataManager.getInstance(
                AppDataManager.peekInstance().getContext()).getFriends();
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(pwd);
        // A missing database yields null, whereas a successful query with no matches yields an
        // empty list, so callers have to handle both.
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        Cursor cursor = null;
        List<CallRecord> records = null;
        try {
            records = new ArrayList<CallRecord>();
            // The ORDER BY is appended to the selection because the orderBy argument is left null;
            // rows come back newest id first, filtered to isVoipCall = '1'.
            String whereCluse = "isVoipCall = ?  order by id desc ";
            String[] whereArgs = {
                "1"
            };

            cursor = db.query("calllog", null, whereCluse, whereArgs, null, null, null);

            // Column indexes are resolved once before the loop rather than per row.
            int idColumn = cursor.getColumnIndex("id");
            int kIdColumn = cursor.getColumnIndex("kId");
            int callDateColumn = cursor.getColumnIndex("callDate");
            int callTimeColumn = cursor.getColumnIndex("callTime");
            int callTypeColumn = cursor.getColumnIndex("callType");
            int isMissedCallColumn = cursor.getColumnIndex("isMissedCall");
            int phoneNumberColumn = cursor.getColumnIndex("phoneNumber");
            int isVoipColumn = cursor.getColumnIndex("isVoipCall");
            int contactIdColumn = cursor.getColumnIndex("contactId");
            int authIdColumn = cursor.getColumnIndex("authorityId");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    // The column-to-field pairing mirrors insertCallLog: contactId goes to
                    // sessionId, authorityId to userId and isVoipCall to status.
                    record.callId = cursor.getInt(idColumn);
                    record.friendId = cursor.getInt(kIdColumn);
                    record.dateText = cursor.getString(callDateColumn);
                    record.durationText = cursor.getString(callTimeColumn);
                    record.type = cursor.getInt(callTypeColumn);
                    record.missedFlag = cursor.getInt(isMissedCallColumn);
                    record.number = cursor.getString(phoneNumberColumn);
                    record.status = cursor.getInt(isVoipColumn);
                    record.sessionId = cursor.getInt(contactIdColumn);
                    record.userId = cursor.getInt(authIdColumn);

                    // Rows whose kId matches no current friend are silently dropped; matched ones
                    // take the friend's name, its phoId as contactId and its userId as callerId,
                    // which saveCallHistory later stores.
                    Friend callFriend = friends.getFriendById(record.friendId);
                    if (callFriend != null) {
                        String name = callFriend.getName();
                        record.contactName = name;
                        record.contactId = callFriend.phoId;
                        record.callerId = callFriend.userId;
                        records.add(record);
                    }
                }
            }
        } catch (Exception ep) {
            // An exception ends the loop, but the records collected so far are still returned.
            ep.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return records;
    }

    /**
     * Wraps each private-number history row in a Friend whose historyBean carries the row, after
     * resolving a display name. Returns null both when the database is unavailable and when there
     * are no valid rows, never an empty list.
     */
    public static final ArrayList<Friend> loadHistoryFriends(String pwd) {
        ArrayList<Friend> friends = null;
        ArrayList<HistoryBean> cache = loadHistoryBeans(pwd);
        if (cache != null && !cache.isEmpty()) {

            final int size = cache.size();
            friends = new ArrayList<Friend>();

            Context mContext = AppDataManager.peekInstance().getContext();

            for (int i = 0; i < size; i++) {
                HistoryBean bean = cache.get(i);
                Friend friend = new Friend();

                // Hidden contacts take priority; only when none matches is the phone lookup tried,
                // and only that path sets isPhoneContact. If both miss, displayName is left
                // unchanged and getShownName decides what appears.
                Contact contact = HiddenContactDao2.getContactByPhoneNumber(bean.rawNumber, mContext);
                if (contact == null) {
                    HistoryBean historyBean = PrivateNumberUtils.loadContactByNumber(mContext, bean.rawNumber);
                    if (historyBean != null) {
                        bean.isPhoneContact = true;
                        bean.displayName = historyBean.getShownName();
                        bean.numberFlag = historyBean.numberFlag;
                    }
                } else {
                    bean.displayName = contact.displayName;
                    bean.numberFlag = contact.numberFlag;
                }

                // sortKey copies the shown name, so friends sort by the same text the user sees.
                friend.authorityId = bean.userId;
                friend.nickName = bean.getShownName();
                friend.sortKey = friend.nickName;

                // The bean stays attached because saveVirtualNumberHistory reads every history
                // field through friend.historyBean.
                friend.historyBean = bean;
                friends.add(friend);
            }
        }
        return friends;
    }

    /**
     * Reads tb_private_history newest call_time first and decrypts both phone numbers, keyed by
     * the row's userId.
     */
    private static final ArrayList<HistoryBean> loadHistoryBeans(String pwd) {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(pwd);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        ArrayList<HistoryBean> cache = new ArrayList<HistoryBean>();
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null, null, null, null, null, "call_time desc");
            if (cursor == null) {
                return null;
            }
            int idx_userID = cursor.getColumnIndex("userId");
            int idx_call_length = cursor.getColumnIndex("call_length");
            int idx_call_type = cursor.getColumnIndex("call_type");
            int idx_myPhone = cursor.getColumnIndex("myPhone");
            int idx_friendPhone = cursor.getColumnIndex("friendPhone");
            int idx_callTime = cursor.getColumnIndex("call_time");
            int idx_friendCountryCode = cursor.getColumnIndex("friend_country_code");
            int idx_myCountryCode = cursor.getColumnIndex("my_country_code");

            // Anchored at both ends, so find() accepts a number only if every character is a digit
            // or one of p, w, #, + and *.
            Pattern pattern = Pattern.compile("^[0-9pw#+*]+$");
            while (cursor.moveToNext()) {
                HistoryBean bean = new HistoryBean();
                bean.userId = cursor.getInt(idx_userID);
                // The decimal string of userId is the decryption key; insertHistoryBean builds its
                // encryption key the same way, and the two must stay identical for stored rows to
                // decode.
                final String str_userID = "" + bean.userId;
                bean.rawNumber = bean.decryptPhone(str_userID, cursor.getString(idx_friendPhone));
                // Numbers that are empty, under five characters or contain other characters are
                // skipped; for example, "12-34567" is rejected and "+8613800" is kept.
                if (StringUtil.isEmpty(bean.rawNumber) || bean.rawNumber.length() < 5
                        || !pattern.matcher(bean.rawNumber).find()) {
                    continue;
                }
                bean.callType = cursor.getInt(idx_call_type);
                // Types 0 and 4 count as unread; each bean is new, so this adds exactly one to its
                // count.
                if (bean.callType == 0 || bean.callType == 4) {
                    bean.unreadCount++;
                }
                // call_length feeds callTime and call_time feeds duration, the inverse of what
                // insertHistoryBean writes, so a round trip keeps each value in its field.
                bean.callTime = cursor.getLong(idx_call_length);
                bean.dialNumber = bean.decryptPhone(str_userID, cursor.getString(idx_myPhone));
                // friend_country_code becomes countryCode and my_country_code becomes areaCode,
                // again matching insertHistoryBean.
                bean.countryCode = cursor.getInt(idx_friendCountryCode);
                bean.areaCode = cursor.getInt(idx_myCountryCode);
                bean.duration = cursor.getLong(idx_callTime);
                cache.add(bean);
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return cache;
    }

    /**
     * Null or empty input returns before any database is opened.
     */
    public static void saveCallHistory(List<CallRecord> callRecords, String password) {
        if (callRecords == null) {
            return;
        }

        if (callRecords.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(password);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return;
        }

        try {
            int i = 0;
            while (i < callRecords.size()) {
                CallRecord record = callRecords.get(i);

                //insert new items to db.
                ContentValues values = new ContentValues();
                // Field1 records the list position, for example 0 for the first record, so the
                // original order can be told apart.
                values.put("CallHistory_field1", i);
                values.put("CallHistory_field2", record.userId);
                values.put("CallHistory_field3", record.callerId);
                // Types 1 and 4 are stored as 0 and type 2 as 1; any other type leaves field4
                // unset. loadCallHistory maps 0 back to type 1, so a type 4 record reads back as
                // type 1.
                if ((record.type == 1) || (record.type == 4)) {
                    values.put("CallHistory_field4", 0);
                } else if (record.type == 2) {
                    values.put("CallHistory_field4", 1);
                }
                values.put("CallHistory_field5", record.missedFlag);
                values.put("CallHistory_field6", record.dateText);
                values.put("CallHistory_field7", record.durationText);
                values.put("CallHistory_field8", record.contactName);

                // Each row is inserted on its own without a transaction and the result is ignored;
                // an exception part way through leaves the earlier rows stored.
                db.insert("callHistoryTable", null, values);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Every friend must carry a historyBean; a null one throws on first access, and the catch then
     * stops the remaining inserts.
     */
    public static void saveVirtualNumberHistory(
            List<Friend> friendList,
            String password) {
        if (friendList == null) {
            return;
        }

        if (friendList.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(password);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return;
        }

        try {
            int i = 0;
            while (i < friendList.size()) {
                Friend friend = friendList.get(i);

                //insert new items to db.
                ContentValues values = new ContentValues();
                values.put("VirtualNumberHistory_field1", i);
                values.put("VirtualNumberHistory_field2", friend.historyBean.userId);
                values.put("VirtualNumberHistory_field3", friend.userId);
                values.put("VirtualNumberHistory_field4", friend.kID);
                values.put("VirtualNumberHistory_field5", friend.historyBean.dialNumber);
                values.put("VirtualNumberHistory_field6", friend.historyBean.rawNumber);
                values.put("VirtualNumberHistory_field7", friend.historyBean.getShownName());

                // Field8 is 1 only for type 2. Field9 is 1 for types 0 and 4, the same test that
                // marks a row unread in loadHistoryBeans.
                if (friend.historyBean.callType == 2) {
                    values.put("VirtualNumberHistory_field8", 1);
                } else {
                    values.put("VirtualNumberHistory_field8", 0);
                }

                if ((friend.historyBean.callType == 0) || (friend.historyBean.callType == 4)) {
                    values.put("VirtualNumberHistory_field9", 1);
                } else {
                    values.put("VirtualNumberHistory_field9", 0);
                }

                // Long division drops the sub-second part: a duration of 1699999 is stored as 1699
                // and reads back as 1699000.
                values.put("VirtualNumberHistory_field10", friend.historyBean.duration / 1000);
                // The text column encodes the call type: -2 and 4 give "Declined", -1 and 0 give
                // "missed", 2 gives "Unanswered", 1 gives the raw callTime digits and 3 a
                // formatted duration. isOut is 1 for -2, -1, 1 and 3, and any other type stores an
                // empty string with isOut 0.
                String durationString = "";
                int isOut = 0;

                if (friend.historyBean.callType == -2) {
                    durationString = "Declined";
                    isOut = 1;
                } else if (friend.historyBean.callType == -1) {
                    durationString = "missed";
                    isOut = 1;
                } else if (friend.historyBean.callType == 0) {
                    durationString = "missed";
                    isOut = 0;
                } else if (friend.historyBean.callType == 1) {
                    durationString = friend.historyBean.callTime + "";
                    isOut = 1;
                } else if (friend.historyBean.callType == 2) {
                    durationString = "Unanswered";
                    isOut = 0;
                } else if (friend.historyBean.callType == 3) {
                    durationString = CallPlusManager.formatDuration(friend.historyBean.callTime);
                    isOut = 1;
                } else if (friend.historyBean.callType == 4) {
                    durationString = "Declined";
                    isOut = 0;
                }
                values.put("VirtualNumberHistory_field11", durationString);
                // isOut is stored under the CallHistory_field12 key, the same name
                // loadVirtualNumberHistory looks up.
                values.put("CallHistory_field12", isOut);

                db.insert("KVirtualNumberCallHistoryTable", null, values);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Reads every row of callHistoryTable in table order, keeping only those whose stored caller
     * is still a friend.
     */
    public static List<CallRecord> loadCallHistory(String password, String callId) {
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(password);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        Cursor cursor = null;
        List<CallRecord> records = null;
        try {
            records = new ArrayList<CallRecord>();
            String whereCluse = null;
            String[] whereArgs = null;
            cursor = db.query("callHistoryTable", null, whereCluse, whereArgs, null, null, null);
            if (cursor != null) {
                int kIdColumn = cursor.getColumnIndex("CallHistory_field2");
                int friendPhoneNumber = cursor.getColumnIndex("CallHistory_field3");
                int isOutgoing = cursor.getColumnIndex("CallHistory_field4");
                int isMissedCall = cursor.getColumnIndex("CallHistory_field5");
                int callTime = cursor.getColumnIndex("CallHistory_field6");
                int callDuration = cursor.getColumnIndex("CallHistory_field7");
                cursor.getColumnIndex("CallHistory_field8");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    // Field3 holds the callerId saved by saveCallHistory; a value that is not a
                    // number throws, ending the loop with the records built so far.
                    long friendUserId = Long.parseLong(cursor.getString(friendPhoneNumber));
                    Friend callFriend = AppDataManager.peekInstance().getFriends().findByUserId(friendUserId);
                    if (callFriend != null) {
                        record.friendId = callFriend.kID;
                        record.dateText = cursor.getString(callTime);
                        record.durationText = cursor.getString(callDuration);
                        int isOutgoingValue = cursor.getInt(isOutgoing);
                        // Reverses saveCallHistory's encoding: 1 becomes type 2 and 0 becomes type
                        // 1, and any other value leaves type at its default.
                        if (isOutgoingValue == 1) {
                            record.type = 2;
                        } else if (isOutgoingValue == 0) {
                            record.type = 1;
                        }

                        record.missedFlag = cursor.getInt(isMissedCall);
                        // Fixed values that insertCallLog would write into isVoipCall and hasRead
                        // if the record were stored again.
                        record.status = 1;
                        record.contactId = callFriend.contactsId;
                        record.userId = cursor.getInt(kIdColumn);
                        record.direction = 1;
                        records.add(record);
                    }
                }
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return records;
    }

    /**
     * Returns 0 for null input or when anything throws; SQLiteDatabase.insert itself returns -1
     * when a row is rejected, so callers can get either value on failure.
     */
    public static long insertCallLog(CallRecord record, String password) {
        if (record == null || password == null) {
            return 0;
        }

        long rowID = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(password);

        ContentValues values = new ContentValues();
        try {
            // Field pairings mirror loadVoipCallLogs, with direction stored as hasRead.
            values.put("contactId", record.sessionId);
            values.put("callDate", record.dateText);
            values.put("callTime", record.durationText);
            values.put("kId", record.friendId);
            values.put("callType", record.type);
            values.put("isMissedCall", record.missedFlag);
            values.put("authorityId", record.userId);
            values.put("isVoipCall", record.status);
            values.put("hasRead", record.direction);
            rowID = db.insert("calllog", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
        return rowID;
    }

    /**
     * 查询私有号的通话记录
     * @return 私有号的通话记录
     */
    public static List<HistoryBean> loadVirtualNumberHistory(String password) {
        // An empty or null password returns null before any database is opened.
        if (StringUtil.isEmpty(password)) {
            return null;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(password);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }

        Cursor cursor = null;
        List<HistoryBean> records = null;
        try {
            records = new ArrayList<HistoryBean>();
            String whereCluse = null;
            String[] whereArgs = null;
            // No filter or order, so beans come back in table order.
            cursor = db.query("KVirtualNumberCallHistoryTable", null, whereCluse, whereArgs, null, null, null);
            if (cursor != null) {
                int kIdColumn = cursor.getColumnIndex("VirtualNumberHistory_field2");
                int myPhoneNumber = cursor.getColumnIndex("VirtualNumberHistory_field5");
                int friendVirtualNumber = cursor.getColumnIndex("VirtualNumberHistory_field6");
                cursor.getColumnIndex("VirtualNumberHistory_field8");
                cursor.getColumnIndex("VirtualNumberHistory_field9");
                int callTime = cursor.getColumnIndex("VirtualNumberHistory_field10");
                int callDuration = cursor.getColumnIndex("VirtualNumberHistory_field11");
                cursor.getColumnIndex("CallHistory_field12");

                while (cursor.moveToNext()) {
                    HistoryBean bean = new HistoryBean();

                    bean.userId = cursor.getInt(kIdColumn);
                    bean.dialNumber = cursor.getString(myPhoneNumber);
                    bean.rawNumber = cursor.getString(friendVirtualNumber);
                    // Field10 holds whole seconds as text and is scaled back to milliseconds, so
                    // "95" becomes 95000; a null value throws and ends the loop.
                    bean.duration = (long)(Double.valueOf(cursor.getString(callTime))*1000);
                    String duration = cursor.getString(callDuration);
                    // Decodes saveVirtualNumberHistory's text: "Declined" gives -2, "missed" gives
                    // -1 and "Unanswered" gives 2. Any other text counts as type 1, where an
                    // all-digit string is taken as callTime directly and anything else is parsed
                    // as a clock value, so "01:05" gives 65000 and an empty string gives 0.
                    if (duration.equals("Declined")) {
                        bean.callType = -2;
                    } else if (duration.equals("missed")) {
                        bean.callType = -1;
                    } else if (duration.equals("Unanswered")) {
                        bean.callType = 2;
                    } else if (duration.equals("Declined")) {
                        bean.callType = 4;
                    } else {
                        bean.callType = 1;
                        bean.callTime = duration.matches("\\d+") ? Long.parseLong(duration)
                                : parseDurationMillis(duration);
                    }

                    // The dial number's region is guessed from its prefix: "+86…" or "86…" gives
                    // 86 and everything else is lumped under 1; the friend number below follows
                    // the same rule for countryCode.
                    if (bean.dialNumber.startsWith("+86")
                            || bean.dialNumber.startsWith("86")) {
                        bean.areaCode = 86;
                    } else {
                        bean.areaCode = 1;  // regard as 1(All out countries)
                    }

                    if (bean.rawNumber.startsWith("+86")
                            || bean.rawNumber.startsWith("86")) {
                        bean.countryCode = 86;
                    } else {
                        bean.countryCode = 1;  // regard as 1(All out countries)
                    }

                    records.add(bean);
                }
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return records;
    }

    /**
     * Splits on ':' and reads two parts as mm:ss and three as hh:mm:ss; any other count gives 0.
     * For example, "1:02:03" gives 3723 seconds, returned as 3723000. A non-numeric part is caught
     * and keeps the seconds already added, so "2:xx" gives 120000.
     */
    public static long parseDurationMillis(String duration) {
        long timeSecond = 0;
        try {
            String[] str = duration.split(":");
            if (str.length == 2) { // mm:ss
                timeSecond = Integer.parseInt(str[0]) * 60;
                timeSecond += Integer.parseInt(str[1]);
            } else if (str.length == 3) { // hh:mm:ss
                timeSecond = Integer.parseInt(str[0]) * 60 * 60;
                timeSecond += Integer.parseInt(str[1]) * 60;
                timeSecond += Integer.parseInt(str[2]);
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return timeSecond * 1000;
    }

    /**
     * Stores one bean in tb_private_history on the password database, returning true only when
     * insert reports a positive row id.
     */
    public static final boolean insertHistoryBean(HistoryBean bean, String pwd) {
        if (pwd == null) {
            return false;
        }
        if (bean == null) {
            return false;
        }
        boolean insterResult = false;
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(pwd);
        try {
            ContentValues values = new ContentValues();
            values.put("userId", bean.userId);
            // The key is the decimal string of userId, exactly as loadHistoryBeans uses to
            // decrypt.
            values.put("myPhone", bean.encryptPhone("" + bean.userId, bean.dialNumber));
            values.put("friendPhone", bean.encryptPhone("" + bean.userId, bean.rawNumber));
            // duration goes to call_time, which loadHistoryBeans orders by, and callTime goes to
            // call_length.
            values.put("call_time", bean.duration);
            values.put("call_type", bean.callType);
            values.put("call_length", bean.callTime);
            values.put("friend_country_code", bean.countryCode);
            values.put("my_country_code", bean.areaCode);

            long rowId = db.insert("tb_private_history", null, values);
            if (rowId > 0) {
                insterResult = true;
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        return insterResult;
    }
}
