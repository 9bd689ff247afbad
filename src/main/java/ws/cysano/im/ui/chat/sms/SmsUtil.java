/*
 * Moves SMS between the phone's SMS content provider and the app's chat groups. migrateContact
 * finds the provider addresses that match any of a contact's numbers, copies their messages into
 * chat groups through SmsMessage2, then deletes those messages and the matching drafts from the
 * phone. restoreSmsForNumber reads the owner's chat groups back into SmsMessage2 objects,
 * bulk-inserts them into the provider and removes the groups, while deleteSmsForNumber only
 * removes them. Both then clear the owner's notification and broadcast a count update. Dates pass
 * between the two stores as "yyyy-MM-dd HH:mm:ss" text in the default time zone.
 */
package ws.cysano.im.ui.chat.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.notification.ChatNotifier;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;

public class SmsUtil {

    /**
     * Compares each distinct provider address with the contact's numbers after both are cut down
     * to digits. Matching uses PhoneNumbers.isSamePhoneNumber, and the provider's original address
     * text, not its digits, is returned.
     */
    private List<String> findAddressesInPhone(Context context, Contact contact) {
        List<String> addresses = new ArrayList<String>();
        int count = contact.numbers.size();
        List<String> numbersInContact = new ArrayList<String>();
        for (ContactField contactField : contact.numbers) {
            // Null entries in the contact's number list are skipped.
            if (contactField != null) {
                numbersInContact.add(PhoneNumbers.digitsOnly(contactField.value));
            }
        }

        Cursor csr = null;
        try {
            Uri SMS_INBOX = Uri.parse("content://sms/");
            csr = context.getContentResolver()
                    .query(SMS_INBOX, new String[] { "distinct address" }, null, null, null);
            // A null cursor or an empty result leaves the list empty.
            if (csr != null && csr.moveToFirst()) {
                do {
                    String address = csr.getString(csr.getColumnIndex("address"));
                    String digitsFromAddress = PhoneNumbers.digitsOnly(address);
                    // Addresses with no digits, such as alphanumeric senders, never match.
                    if (StringUtil.isEmpty(digitsFromAddress)) {
                        // Do nothing for now.
                    } else {
                        // An address is added once for each contact number it matches.
                        for (int i = 0; i < numbersInContact.size(); i++) {
                            if (PhoneNumbers.isSamePhoneNumber(numbersInContact.get(i), digitsFromAddress, context)) {
                                addresses.add(address);
                            }
                        }
                    }
                } while (csr.moveToNext());

            }

        } catch (SQLiteException ex) {
            // A query failure is logged and whatever was collected so far is returned; the finally
            // block closes the cursor either way.
            Logger.error("SQLiteException in getSmsInPhone", ex.getMessage());
        } finally {
            if (csr != null && !csr.isClosed())
                csr.close();
        }
        return addresses;
    }

    /**
     * Moves the phone's SMS of the contact's numbers into chat groups and deletes them, with the drafts, from the
     * phone.
     */
    public void migrateContact(Context context, Contact contact, int authorityId, long ownerId) {
        if (contact == null || contact.numbers == null || contact.numbers.isEmpty())
            return; // do nothing for now.

        List<String> addresses = findAddressesInPhone(context, contact);
        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i);
            // Drafts are read before the SMS, and they are deleted only when at least one SMS
            // exists for the address.
            List<SmsMessage2> drafts = queryDraftsByAddress(context, address);
            List<SmsMessage2> smsMessage2s = querySmsByAddress(context, address);
            if (smsMessage2s.size() > 0) {
                // Saving happens before deleting, so the phone copies are removed only after
                // saveToChatGroups returns without throwing.
                new SmsMessage2().saveToChatGroups(smsMessage2s, authorityId, ownerId, context);
                deleteSmsMessages(context, smsMessage2s, drafts);
            }
        }
    }

    /**
     * Writes the messages of the owner's SMS chat groups back to the phone and deletes the groups.
     */
    public void restoreSmsForNumber(Context context, String distictAddress, int authorityId, long ownerId) {
        SmsMessage2 smsMessage2 = new SmsMessage2();
        smsMessage2.address = distictAddress;
        // The ids are those of the owner's groups under this authority.
        List<Integer> ids = smsMessage2.findGroupIds(context, smsMessage2, authorityId, ownerId);
        for (Integer groupId : ids) {
            List<SmsMessage2> smsMessage2s = smsMessage2.loadMessages(context, groupId, authorityId);
            // Each group's messages are written to the phone before the group and its messages are
            // deleted from the app store.
            insertSmsMessages(context, smsMessage2s);
            ChatGroupDao.deleteChatGroup(groupId, context);
            ChatGroupMessageTableOperation.deleteAllMessage(groupId, context);
        }
        // ownerId is narrowed to int to serve as the notification id.
        ChatNotifier.cancelNotification((int) ownerId);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
    }

    /**
     * Deletes the owner's SMS chat groups and their messages.
     */
    public void deleteSmsForNumber(Context context, String distictAddress, int authorityId, long ownerId) {
        SmsMessage2 smsMessage2 = new SmsMessage2();
        smsMessage2.address = distictAddress;
        List<Integer> ids = smsMessage2.findGroupIds(context, smsMessage2, authorityId, ownerId);
        for (Integer groupId : ids) {
            ChatGroupDao.deleteChatGroup(groupId, context);
            ChatGroupMessageTableOperation.deleteAllMessage(groupId, context);
        }
        ChatNotifier.cancelNotification((int) ownerId);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
    }

    public void insertSmsMessages(Context context, List<SmsMessage2> smsMessage2s) {
        // One ContentValues is built per message, in list order; an empty list gives an empty
        // array.
        ContentValues[] values = new ContentValues[smsMessage2s.size()];
        int i = 0;
        for (SmsMessage2 smsMessage2 : smsMessage2s) {
            ContentValues value = new ContentValues();
            values[i] = value;
            values[i].put("address", smsMessage2.address);
            // The stored text date is parsed back to epoch milliseconds, the form the provider's
            // date column holds.
            values[i].put("date", smsMessage2.parseDate(smsMessage2.date));
            values[i].put("read", smsMessage2.read);
            values[i].put("status", smsMessage2.status);
            values[i].put("type", smsMessage2.type);
            values[i].put("body", smsMessage2.body);
            i++;
        }
        // bulkInsert is not wrapped in a try, so a provider failure reaches the caller.
        context.getContentResolver().bulkInsert(Uri.parse("content://sms"), values);
    }

    public List<SmsMessage2> querySmsByAddress(Context context, String address) {
        StringBuilder str = new StringBuilder();
        List<SmsMessage2> smsMessage2s = new ArrayList<SmsMessage2>();
        try {
            Uri SMS_INBOX = Uri.parse("content://sms/");
            // LIKE with a leading % matches any address ending in the given text, so "%123" also
            // selects "+44123". Rows come back oldest first.
            Cursor csrSMS = context.getContentResolver().query(
                    SMS_INBOX,
                    new String[] { "_id", "address", "body", "date", "type", "status", "read" },
                    "address   LIKE ?", new String[] { "%" + address }, "date asc");
            if (csrSMS != null && csrSMS.moveToFirst()) {
                do {
                    int id = csrSMS.getInt(csrSMS.getColumnIndex("_id"));
                    String addressText = csrSMS.getString(csrSMS.getColumnIndex("address"));
                    String body = csrSMS.getString(csrSMS.getColumnIndex("body"));
                    long date = csrSMS.getLong(csrSMS.getColumnIndex("date"));
                    int type = csrSMS.getInt(csrSMS.getColumnIndex("type"));
                    int status = csrSMS.getInt(csrSMS.getColumnIndex("status"));
                    int read = csrSMS.getInt(csrSMS.getColumnIndex("read"));
                    // The provider's millisecond date becomes pattern text in the default time
                    // zone, the same pattern parseDate reads.
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date date2 = new Date(date);
                    String formatDate = formatter2.format(date2);
                    SmsMessage2 smsMessage2 = new SmsMessage2(id, addressText, formatDate, read,
                            status, type, body);
                    smsMessage2s.add(smsMessage2);
                } while (csrSMS.moveToNext());
                if (!csrSMS.isClosed())
                    csrSMS.close();
            } else {
                str.append("no result!");
            }
            // str is only logged, and records whether any row was found.
            str.append("getSmsInPhone has executed!");
        } catch (SQLiteException ex) {
            Logger.error("SQLiteException in getSmsInPhone", ex.getMessage());
        }
        Logger.info("SMSUtil", str.toString());
        return smsMessage2s;
    }

    /**
     * 删除短信
     */
    public void deleteSmsMessages(Context context, List<SmsMessage2> smsMessage2s, List<SmsMessage2> checkedItems) {
        // Builds an SQL list such as " (5 , 7 )" from the ids of the messages plus the drafts. If
        // both lists are empty, _ids stays null and nothing is deleted.
        StringBuffer _ids = null;
        // addAll appends the drafts to the caller's own list, so that list grows by
        // checkedItems.size().
        smsMessage2s.addAll(checkedItems);
        int count = 0;
        for (SmsMessage2 smsMessage2 : smsMessage2s) {
            if (count == 0) {
                _ids = new StringBuffer(" (");
            }

            _ids.append("" + smsMessage2.id);
            count++;
            // The closing parenthesis goes after the last id, which is detected when count reaches
            // the combined size.
            if (count == smsMessage2s.size()) {
                _ids.append(" )");
            } else {
                _ids.append(" , ");
            }
        }
        if (_ids != null) {// 删除短信息
            try {
                int rowNum = context.getContentResolver().delete(Uri.parse("content://sms"),
                        "_id in " + _ids.toString(), null);
                Logger.info("SMSUtil", "rowNum = " + rowNum);
            } catch (Throwable t) {
                Logger.warn("SMSUtil", "context.getContentResolver().delete error _id in ="
                        + _ids.toString());
            }
        }
    }

    public List<SmsMessage2> queryDraftsByAddress(Context context, String address) {
        StringBuilder str = new StringBuilder();
        List<SmsMessage2> smsMessage2s = new ArrayList<SmsMessage2>();
        // Runs the same query and conversion as querySmsByAddress, but over the draft folder, and
        // logs nothing at the end.
        Uri SMS_INBOX = Uri.parse("content://sms/draft");
        try {
            Cursor csrSMS = context.getContentResolver().query(
                    SMS_INBOX,
                    new String[] { "_id", "address", "body", "date", "type", "status", "read" },
                    "address   LIKE ?", new String[] { "%" + address }, "date asc");

            if (csrSMS != null && csrSMS.moveToFirst()) {
                do {
                    int id = csrSMS.getInt(csrSMS.getColumnIndex("_id"));
                    String addressText = csrSMS.getString(csrSMS.getColumnIndex("address"));
                    String body = csrSMS.getString(csrSMS.getColumnIndex("body"));
                    long date = csrSMS.getLong(csrSMS.getColumnIndex("date"));
                    int type = csrSMS.getInt(csrSMS.getColumnIndex("type"));
                    int status = csrSMS.getInt(csrSMS.getColumnIndex("status"));
                    int read = csrSMS.getInt(csrSMS.getColumnIndex("read"));
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date date2 = new Date(date);
                    String formatDate = formatter2.format(date2);
                    SmsMessage2 smsMessage2 = new SmsMessage2(id, addressText, formatDate, read,
                            status, type, body);
                    smsMessage2s.add(smsMessage2);

                } while (csrSMS.moveToNext());
                if (!csrSMS.isClosed())
                    csrSMS.close();
            } else {
                str.append("no result!");
            }
            str.append("getSmsInPhone has executed!");
        } catch (SQLiteException ex) {
            Logger.error("SQLiteException in getSmsInPhone", ex.getMessage());
        }
        return smsMessage2s;
    }

    /**
     * Keeps the trailing length*2/3 characters, rounded down. Length 9 drops 9 - 6 = 3 and keeps
     * 6; length 10 drops 10 - 6 = 4 and keeps 6. An empty string is returned as is.
     */
    public static String tailOf(String value) {
        int length = value.length();
        return length > 0 ? value.substring(length - length * 2 / 3) : value;
    }

}
