/*
 * Writes the password manager's categories, cards and card fields into tables of the database that
 * DatabaseManager.getCircleDatabase returns for a cipher path, and can empty those tables.
 * insertPasswordManagers fills tb_password_manager and records each item's generated row id in the
 * shared static id_Map. saveChildWithDetails replaces one card row in tb_password_child and then
 * its field rows in tb_password_details, which are tied to the card through did. saveDataGroups
 * and updateChildData rewrite a card's data1 column. Exceptions inside a transaction are caught
 * and printed, and the transaction then ends unmarked, so none of its writes are committed.
 */
package ws.cysano.im.database.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.passwordtype.PasswordTypeMapper;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.util.PathUtil;

public class PasswordDatabase {

    /**
     * Filled by insertPasswordManagers with key status * 1000 + category and, as value, the _id
     * given to that item's row; for example status 2 and category 5 give key 2005. Nothing here
     * clears it, so entries are only added or overwritten, and being static it is shared by every
     * caller.
     */
    public static Map<Integer, Integer> id_Map = new HashMap<Integer, Integer>();

    /** 存入分类 */
    public static final void insertPasswordManagers(ArrayList<PasswordItem> data, Context context, String cipherPathName) {
        SQLiteDatabase myBbms_sif_passwd = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);

        myBbms_sif_passwd.beginTransaction();
        // One ContentValues is reused for every row; this works because each insert sets all five
        // columns again, overwriting the previous row's values.
        ContentValues contentValues = new ContentValues();
        // userID holds the status of the previous item, and a header row is written whenever the
        // current item's status differs from it. Because it starts at 0, a leading run of status-0
        // items gets no header.
        int userID = 0;
        // _id values are assigned here, starting at 1 and rising by one for every inserted row,
        // header rows included.
        int autoid = 1;
        try {
            // One timestamp is shared by all rows of this batch.
            long time = System.currentTimeMillis();
            for (int i = 0; i < data.size(); i++) {
                PasswordItem item = data.get(i);
                // Example: items (status 1, category 3) and (status 1, category 4) give a header
                // row with _id 1 and pid 1, then item rows with _id 2 and 3, and id_Map entries
                // 1003 -> 2 and 1004 -> 3.
                if (userID != item.status) {
                    contentValues.put("userID", item.status);
                    contentValues.put("pid", 1);
                    contentValues.put("name", item.title);
                    contentValues.put("_id", autoid++);
                    contentValues.put("createTime", time);
                    myBbms_sif_passwd.insert("tb_password_manager", null, contentValues);
                    userID = item.status;
                }

                contentValues.put("userID", item.status);
                // Item rows store extraFlag offset by 2 in pid, while header rows above use pid 1.
                contentValues.put("pid", item.extraFlag + 2);
                contentValues.put("name", item.title);
                // The map entry is taken before autoid is incremented on the next line, so it
                // equals this row's _id.
                id_Map.put(item.status * 1000 + item.category, autoid);
                contentValues.put("_id", autoid++);

                contentValues.put("createTime", time);
                myBbms_sif_passwd.insert("tb_password_manager", null, contentValues);
            }
            myBbms_sif_passwd.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // inside the loop discards every row inserted so far.
            myBbms_sif_passwd.endTransaction();
            DatabaseManager.closeCursor(myBbms_sif_passwd, null);
        }

    }

    /** 存入资料组 */
    public static final void saveDataGroups(int pid, ArrayList<String> array, Context context, String cipherPathName) {

        // A non-positive pid or a null or empty list returns without touching the database.
        if (pid <= 0 || array == null || array.size() < 1) {
            return;
        }

        // Builds text that starts with '=', and each entry, after PathUtil.toExternalPath, is
        // followed by another '='. Two entries a and b give "=" + ext(a) + "=" + ext(b) + "=".
        // Duplicates are kept.
        String data1 = "=";
        for (int i = 0; i < array.size(); i++) {
            data1 += PathUtil.toExternalPath(array.get(i));
            data1 += "=";
        }
        updateChildData(pid, data1, context, cipherPathName);
    }

    /**
     * Sets data1 on the tb_password_child row whose id equals pid, inside its own transaction. It
     * returns false only when an exception is thrown; an update that matches no row still returns
     * true.
     */
    public static final boolean updateChildData(int pid, String data, Context context, String cipherPathName) {
        boolean success = true;
        SQLiteDatabase myBbms_sif_passwd = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);

        myBbms_sif_passwd.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("data1", data);
            String sql = "id=?";
            myBbms_sif_passwd.update("tb_password_child", contentValues, sql, new String[] { String.valueOf(pid) });

            myBbms_sif_passwd.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            myBbms_sif_passwd.endTransaction();
            DatabaseManager.closeCursor(myBbms_sif_passwd, null);
        }
        return success;
    }

    public static final void saveChildWithDetails(TreeMap<Integer, ArrayList<PasswordItem>> details, PasswordItem childItem, Context context,
            String cipherPathName) {

        // pid is read before the insert below reassigns childItem.passwordId, and the details
        // delete and every detail row's did use this earlier value.
        int pid = childItem.passwordId;
        long newTime = childItem.createTime;
        SQLiteDatabase myBbms_sif_passwd = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);

        // 插入child
        ContentValues contentValues = new ContentValues();
        contentValues.clear();

        contentValues.put("id", pid);
        contentValues.put("title", childItem.title);
        contentValues.put("icon", childItem.iconName);
        contentValues.put("default_array", childItem.version);

        long time = System.currentTimeMillis();
        // A createTime of 0 marks a new card, which gets createTime set to now and no modifyTime.
        // An existing card keeps its createTime and gets modifyTime and updateTime set to now.
        // Both kinds store time as now.
        if (newTime == 0) { // 新增密码卡
            childItem.createTime = time;
            contentValues.put("createTime", time);
        } else {
            contentValues.put("createTime", newTime);
            contentValues.put("modifyTime", time);
            childItem.updateTime = time;
        }
        contentValues.put("time", time);
        contentValues.put("parent_id", childItem.category);

        // The old row with this id is deleted and a fresh one inserted, so a column not set above
        // is not carried over from the old row.
        myBbms_sif_passwd.delete("tb_password_child", "id=?", new String[] { String.valueOf(pid) });
        long id = myBbms_sif_passwd.insert("tb_password_child", null, contentValues);
        // insert returns the new row id, or -1 on error, and the card object takes that value.
        childItem.passwordId = Integer.parseInt(String.valueOf(id));
        // 插入details
        myBbms_sif_passwd.beginTransaction();
        String myId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        try {
            myBbms_sif_passwd.delete("tb_password_details", "did=?",
                    new String[] { String.valueOf(pid) });
            int detailCount = 0;
            // TreeMap iteration visits groups in ascending key order, and each group's items are
            // inserted in list order.
            for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : details.entrySet()) {
                int groupID = entry.getKey();
                ArrayList<PasswordItem> detailArray = entry.getValue();

                ContentValues contentValues2 = new ContentValues();
                for (PasswordItem detail : detailArray) {
                    contentValues2.clear();

                    // Title and content are trimmed in place on the detail object before they are
                    // stored.
                    if (detail.title != null) {
                        detail.title = detail.title.trim();
                    }
                    if (detail.content != null) {
                        detail.content = detail.content.trim();
                    }
                    contentValues2.put("did", pid);
                    // applyCategory is called on the detail before its fields are copied into the
                    // flag columns below.
                    PasswordTypeMapper.applyCategory(detail);
                    contentValues2.put("is_password", detail.orderIndex);
                    contentValues2.put("is_date", detail.position);
                    contentValues2.put("is_ID", detail.encryptType);
                    contentValues2.put("is_website", detail.shareType);
                    contentValues2.put("parent_id", childItem.category);
                    contentValues2.put("group_id", groupID);
                    contentValues2.put("name_index", detail.isFavorite);

                    // The title is always rewrapped for childItem.status. Content is rewrapped
                    // only outside group 0, so group 0 content is stored as given. The detail
                    // object itself keeps the rewrapped strings.
                    LocalCryptoManager lcm = new LocalCryptoManager();
                    detail.title = lcm.rewrapStringForId(detail.title, childItem.status);
                    if (groupID != 0)
                        detail.content = lcm.rewrapStringForId(detail.content, childItem.status);
                    contentValues2.put("data1", detail.title);
                    contentValues2.put("data2", detail.content);
                    contentValues2.put("emphasis_index", detail.state);

                    myBbms_sif_passwd.insert("tb_password_details", null, contentValues2);
                    detailCount++;
                }
            }
            myBbms_sif_passwd.setTransactionSuccessful();
            // Reached only after every detail insert has run without an exception.
            AppEventTracker.trackAppsFlyerEvent("password");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            myBbms_sif_passwd.endTransaction();
            DatabaseManager.closeCursor(myBbms_sif_passwd, null);
        }

    }

    /**
     * Empties the three password tables in one transaction: details first, then cards, then
     * categories. It returns false if any delete throws, and in that case none of the deletes
     * commit.
     */
    public final static boolean clearAllPasswords(Context context, String cipherPathName) {
        SQLiteDatabase myBbms_sif_passwd = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);
        boolean result = true;
        myBbms_sif_passwd.beginTransaction();
        try {
            myBbms_sif_passwd.delete("tb_password_details", null, null);
            myBbms_sif_passwd.delete("tb_password_child", null, null);
            myBbms_sif_passwd.delete("tb_password_manager", null, null);

            myBbms_sif_passwd.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            myBbms_sif_passwd.endTransaction();
            DatabaseManager.closeCursor(myBbms_sif_passwd, null);
        }
        return result;
    }

}
