/*
 * Reads and writes per-friend profile rows in the friendDetail table, keyed by the friend's kId.
 * Writes pass the free-text fields through LocalCrypto before storing them. insertFriendDetail and
 * updateFriendDetail key that encryption with the current user's id, and updateFriendPresence keys
 * the presence text with the friend's authorityId. Reads hand the matched row to
 * FriendProfile.readFromCursor2 to fill a profile. Each method reaches the DatabaseSchema helper
 * through the given Context and calls DatabaseSchema.closeCursor when done. Missing input gives
 * false, or null from getFriendDetail, rather than an exception.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class FriendDetailDao {

    /**
     * 新增朋友明细
     * 
     * @param info FriendProfile
     * @param context
     */
    public static boolean insertFriendDetail(FriendProfile info, Context context) {
        boolean b = true;
        String defaultId = "";
        String defaultName = "";
        if (info != null && context != null) {
            // kId and gender are stored as given; city, state, email, birthday, company and
            // aboutMe are encrypted first.
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            LocalCrypto localCrypto = new LocalCrypto();
            String city_encrypted = localCrypto.encryptText(info.city, userId);
            String state_encrypted = localCrypto.encryptText(info.state, userId);
            String email_encrypted = localCrypto.encryptText(info.email, userId);
            String birthday_encrypted = localCrypto.encryptText(info.birthday, userId);
            String company_encrypted = localCrypto.encryptText(info.company, userId);
            String aboutMe_encrypted = localCrypto.encryptText(info.aboutMe, userId);
            ContentValues values = new ContentValues();
            values.put("kId", info.kID);
            values.put("gender", info.gender);
            // Concatenating with the empty string stores the value as text, so countryId 86
            // becomes "86"; a null countryName would be stored as the text "null".
            values.put("countryId",
                    (defaultId + info.countryId));
            values.put("countryName",
                    (defaultName + info.countryName));
            values.put("city", city_encrypted);
            values.put("state", state_encrypted);
            values.put("email", email_encrypted);
            values.put("birthday", birthday_encrypted);
            values.put("company", company_encrypted);
            values.put("aboutMe", aboutMe_encrypted);

            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // The new row ID, or -1 if the insert fails, is narrowed to int and kept in info.id;
            // the method returns true either way.
            info.id = (int) (db.insert("friendDetail", null, values));
            DatabaseSchema.closeCursor(db, null);
        } else {
            b = false;
        }
        return b;
    }

    /**
     * 更新朋友明细
     * 
     * @param info FriendProfile
     * @param context
     */
    public static boolean updateFriendDetail(FriendProfile info, Context context) {
        boolean b = true;
        String defaultId = "";
        String defaultName = "";
        if ((info != null) && (context != null)) {
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            LocalCrypto localCrypto = new LocalCrypto();
            String city_encrypted = localCrypto.encryptText(info.city, userId);
            String state_encrypted = localCrypto.encryptText(info.state, userId);
            String email_encrypted = localCrypto.encryptText(info.email, userId);
            String birthday_encrypted = localCrypto.encryptText(info.birthday, userId);
            String company_encrypted = localCrypto.encryptText(info.company,
                    userId);
            String aboutMe_encrypted = localCrypto.encryptText(info.aboutMe,
                    userId);

            // data1 holds the presence text. It is encrypted and written only when info.data1 is
            // non-empty, so an empty value leaves the stored presence unchanged instead of
            // clearing it.
            String presence_encrypted = "";
            if (!StringUtil.isEmpty(info.data1)) {
                presence_encrypted = localCrypto.encryptText(
                        info.data1, userId);
            }

            ContentValues values = new ContentValues();
            values.put("countryId",
                    (defaultId + info.countryId));
            values.put("countryName",
                    (defaultName + info.countryName));
            values.put("gender", info.gender);
            values.put("city", city_encrypted);
            values.put("state", state_encrypted);
            values.put("email", email_encrypted);
            values.put("birthday", birthday_encrypted);
            values.put("company", company_encrypted);
            values.put("aboutMe", aboutMe_encrypted);
            if (!StringUtil.isEmpty(info.data1)) {
                values.put("data1", presence_encrypted);
            }

            StringBuffer condition = new StringBuffer();
            condition.append("kId").append("  = ?");

            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // Updates the row with matching kId; if no row has that kId nothing changes and true
            // is still returned.
            db.update("friendDetail", values, condition.toString(),
                            new String[] {
                                String.valueOf(info.kID)
                            });
            DatabaseSchema.closeCursor(db, null);
        } else {
            b = false;
        }
        return b;
    }

    /**
     * 更新朋友presence明细
     * 
     * @param presenceInfo UserPresenceChangedIndication
     * @param context
     */
    public static boolean updateFriendPresence(UserPresenceChangedIndication presenceInfo,
            Context context) {
        boolean b = false;

        // Returns false without writing when the indication or context is null, or the presence
        // message is empty.
        if (presenceInfo != null && context != null
                && !StringUtil.isEmpty(presenceInfo.pszPresenceMsg)) {
            // The friend is looked up in AppDataManager's friend list by presenceInfo.Friend; the
            // row to update is then found by that record's kID.
            Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(presenceInfo.Friend);

            if (friend == null) {
                Logger.error("updateFriendPresence", "friend not found:"
                        + presenceInfo.Friend);
                return false;
            }

            int userId = friend.authorityId;

            LocalCrypto localCrypto = new LocalCrypto();
            String presence_encrypted = localCrypto.encryptText(
                    presenceInfo.pszPresenceMsg, userId);
            ContentValues values = new ContentValues();
            values.put("data1", presence_encrypted);

            StringBuffer condition = new StringBuffer();
            condition.append("kId").append("  = ?");

            SQLiteDatabase db = DatabaseSchema.getInstance(context)
                    .getWritableDatabase();

            db.update("friendDetail", values,
                    condition.toString(),
                    new String[] {
                            String.valueOf(friend.kID)
                    });
            DatabaseSchema.closeCursor(db, null);
            // True is reported once the update is issued, whether or not a friendDetail row
            // existed for that kID.
            b = true;

        }
        return b;
    }

    /**
     * 读取朋友明细
     * 
     * @param info FriendProfile
     * @param context
     */
    public static boolean loadFriendDetail(FriendProfile info, Context context) {
        boolean b = true;
        if ((info != null) && (context != null)) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            StringBuffer condition = new StringBuffer();
            condition.append("kId").append("  = ? ");
            Cursor cursor = db.query("friendDetail", null,
                    condition.toString(), new String[] {
                        String.valueOf(info.kID)
                    }, null, null, null);
            // Only the first matching row is read into info. With no row, info is left unchanged
            // and true is still returned, so the result does not show whether data was found.
            if (cursor.moveToFirst()) {
                info.readFromCursor2(cursor);
            }
            DatabaseSchema.closeCursor(db, cursor);
        } else {
            b = false;
        }
        return b;
    }

    /**
     * 取朋友明细
     * 
     * @param kId 朋友的id
     * @param context
     */
    public static FriendProfile getFriendDetail(long kId, Context context) {

        FriendProfile resultProfile = null;

        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            StringBuffer condition = new StringBuffer();
            condition.append("kId").append("  = ? ");
            Cursor cursor = db.query("friendDetail", null,
                    condition.toString(), new String[] {
                        String.valueOf(kId)
                    }, null, null, null);
            // A profile is created only when a row exists, so null means either a null context or
            // no stored detail for kId.
            if (cursor.getCount() != 0) {
                resultProfile = new FriendProfile();
                if (cursor.moveToFirst()) {
                    resultProfile.readFromCursor2(cursor);
                }
            }
            DatabaseSchema.closeCursor(db, cursor);
        }
        return resultProfile;
    }

    /**
     * 删除朋友明细
     * 
     * @param kId 朋友的id
     * @param context
     */
    public static boolean deleteFriendDetail(long kId, Context context) {
        boolean b = true;
        // kId 0 is rejected with false; any other id runs the delete and returns true, even when
        // no row matched.
        if ((0 != kId) && (context != null)) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            StringBuffer condition = new StringBuffer();
            condition.append("kId").append("  = ? ");
            db.delete("friendDetail", condition.toString(),
                            new String[] {
                                String.valueOf(kId)
                            });
            DatabaseSchema.closeCursor(db, null);
        } else {
            b = false;
        }
        return b;
    }

}
