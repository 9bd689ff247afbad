/*
 * Keeps the user's own profile in the myProfile table of the database DatabaseSchema opens. Name,
 * birthday, mobile, email, city, state, company, about text and photo path are encrypted with
 * LocalCryptoFacade before they are written and decrypted on load. Ids, gender, the two version
 * codes and the country id are stored as plain columns. The insert and update methods build
 * ContentValues from a UserProfile. The load methods read the first row back into a
 * caller-supplied UserProfile and turn countryId into a Country through CountryList.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.chat.CountryList;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

public class MyProfileTable {

    public static boolean insertProfile(UserProfile myProfile, Context context) {
        boolean result = false;
        // A null profile or context returns false and writes nothing.
        if (myProfile != null && context != null) {
            // A single LocalCryptoFacade instance encrypts all nine text fields.
            LocalCryptoFacade localCryptoFacade = new LocalCryptoFacade();
            // The path is converted to external form before it is encrypted. loadProfile decrypts
            // before calling PathUtil.toAppPath, so the two orders must stay mirrored.
            String headPath = localCryptoFacade.encryptString(PathUtil
                    .toExternalPath(myProfile.photoId));
            String fullName = localCryptoFacade
                    .encryptString(myProfile.nickName);
            String birthday = localCryptoFacade
                    .encryptString(myProfile.birthday);
            String mobile = localCryptoFacade.encryptString(myProfile.mobile);
            String email = localCryptoFacade.encryptString(myProfile.email);
            String city = localCryptoFacade.encryptString(myProfile.city);
            String state = localCryptoFacade.encryptString(myProfile.state);
            String company = localCryptoFacade.encryptString(myProfile.company);
            String aboutme = localCryptoFacade.encryptString(myProfile.aboutme);

            ContentValues contentValues = new ContentValues();
            // userId, kexinId, gender and the two version codes are stored unencrypted; the update
            // methods match rows on the plain userId column.
            contentValues.put("userId", myProfile.userId);
            contentValues.put("kexinId", myProfile.kexinId);
            contentValues.put("gender", myProfile.gender);
            contentValues.put("versionCode", myProfile.profileVersionCode);
            contentValues.put("friendVersionCode", myProfile.revision);
            contentValues.put("aboutme", aboutme);
            contentValues.put("birthday", birthday);
            contentValues.put("city", city);
            contentValues.put("company", company);
            // A null region stores countryId 0. getRegion is called a second time to read the id.
            if (myProfile.getRegion(context) != null) {
                contentValues.put("countryId", myProfile.getRegion(context).countryId);
            } else {
                Logger.log("MyProfileTableOperation", "-----------------setMyProfile addresscountry is null-------");
                contentValues.put("countryId", 0);
            }
            contentValues.put("email", email);
            contentValues.put("fullName", fullName);
            contentValues.put("headPath", headPath);
            contentValues.put("mobile", mobile);
            contentValues.put("state", state);
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            long ret = chatDatabase.insert("myProfile", null, contentValues);
            // insert returns the new row id, or -1 on error; a value below 1 makes the method
            // return false at once.
            if (ret < 1) {
                return result;
            } else {
                result = true;
            }

            DatabaseSchema.closeCursor(chatDatabase, null);
        }
        return result;
    }

    /**
     * Deletes every row of myProfile.
     */
    public static void clearProfile(Context context) {
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = databaseSchema.getWritableDatabase();
        chatDatabase.delete("myProfile", null, null);
        DatabaseSchema.closeCursor(chatDatabase, null);
    }

    /**
     * Unlike updateProfile, this matches the row on the userId argument rather than on the
     * profile's own id, and it writes userId and kexinId too, so the matched row takes the
     * profile's ids. For example, argument 5 with myProfile.userId 7 rewrites row 5 so that it has
     * userId 7.
     */
    public static boolean updateProfileForUser(UserProfile myProfile, Context context, long userId) {
        boolean resultSucess = false;
        if (myProfile != null && context != null) {
            LocalCryptoFacade localCryptoFacade = new LocalCryptoFacade();
            String headPath = localCryptoFacade.encryptString(PathUtil.toExternalPath(myProfile.photoId));
            String fullName = localCryptoFacade.encryptString(myProfile.nickName);
            String birthday = localCryptoFacade.encryptString(myProfile.birthday);
            String mobile = localCryptoFacade.encryptString(myProfile.mobile);
            String email = localCryptoFacade.encryptString(myProfile.email);
            String city = localCryptoFacade.encryptString(myProfile.city);
            String state = localCryptoFacade.encryptString(myProfile.state);
            String company = localCryptoFacade.encryptString(myProfile.company);
            String aboutme = localCryptoFacade.encryptString(myProfile.aboutme);

            ContentValues contentValues = new ContentValues();
            contentValues.put("aboutme", aboutme);
            contentValues.put("birthday", birthday);
            contentValues.put("city", city);
            contentValues.put("company", company);
            // With no region, countryId is left out, so the stored country id stays as it was.
            Country region = myProfile.getRegion(context);
            if (region != null) {
                contentValues.put("countryId", region.countryId);
            }
            contentValues.put("email", email);
            contentValues.put("fullName", fullName);
            contentValues.put("gender", myProfile.gender);
            contentValues.put("headPath", headPath);
            contentValues.put("mobile", mobile);
            contentValues.put("state", state);
            contentValues.put("versionCode", myProfile.profileVersionCode);
            contentValues.put("friendVersionCode", myProfile.revision);
            contentValues.put("kexinId", myProfile.kexinId);
            contentValues.put("userId", myProfile.userId);
            // The long id is turned into its decimal string to serve as the where argument.
            String userIdStr = userId + "";
            String[] whereArgs = { userIdStr };
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            chatDatabase.update("myProfile", contentValues, "userId = ?", whereArgs);
            DatabaseSchema.closeCursor(chatDatabase, null);
            // true is returned whether or not any row matched the where clause.
            resultSucess = true;
            Logger.log("MyProfileTableOperation", "-----------------updateMyProfileEx---------------");
        }
        return resultSucess;
    }

    /**
     * Matches on myProfile.userId and writes every field except userId and kexinId, which keep
     * their stored values.
     */
    public static boolean updateProfile(UserProfile myProfile, Context context) {
        boolean resultSucess = false;
        if (myProfile != null && context != null) {
            LocalCryptoFacade localCryptoFacade = new LocalCryptoFacade();
            String headPath = localCryptoFacade.encryptString(PathUtil
                    .toExternalPath(myProfile.photoId));
            String fullName = localCryptoFacade
                    .encryptString(myProfile.nickName);
            String birthday = localCryptoFacade
                    .encryptString(myProfile.birthday);
            String mobile = localCryptoFacade.encryptString(myProfile.mobile);
            String email = localCryptoFacade.encryptString(myProfile.email);
            String city = localCryptoFacade.encryptString(myProfile.city);
            String state = localCryptoFacade.encryptString(myProfile.state);
            String company = localCryptoFacade.encryptString(myProfile.company);
            String aboutme = localCryptoFacade.encryptString(myProfile.aboutme);

            ContentValues contentValues = new ContentValues();
            contentValues.put("aboutme", aboutme);
            contentValues.put("birthday", birthday);
            contentValues.put("city", city);
            contentValues.put("company", company);
            // As in the other update, a missing region leaves the stored countryId unchanged.
            if (myProfile.getRegion(context) != null) {
                contentValues.put("countryId", myProfile.getRegion(context).countryId);
            }
            contentValues.put("email", email);
            contentValues.put("fullName", fullName);
            contentValues.put("gender", myProfile.gender);
            contentValues.put("headPath", headPath);
            contentValues.put("mobile", mobile);
            contentValues.put("state", state);
            contentValues.put("versionCode", myProfile.profileVersionCode);
            contentValues.put("friendVersionCode", myProfile.revision);
            String userIdStr = myProfile.userId + "";
            String[] whereArgs = { userIdStr };
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            chatDatabase.update("myProfile", contentValues,
                    "userId = ?", whereArgs);
            DatabaseSchema.closeCursor(chatDatabase, null);
            resultSucess = true;
        }
        return resultSucess;
    }

    /**
     * The new photo path is converted to external form and then encrypted, the same order the
     * profile writes use, so loadProfile can read it back.
     */
    public static boolean updateHeadPath(String headPath, Context context) {
        boolean resultSucess = false;
        if (headPath != null && context != null) {
            LocalCryptoFacade localCryptoFacade = new LocalCryptoFacade();
            headPath = localCryptoFacade.encryptString(PathUtil.toExternalPath(headPath));
            ContentValues contentValues = new ContentValues();

            contentValues.put("headPath", headPath);
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            // With a null where clause, every row of myProfile gets this headPath.
            chatDatabase.update("myProfile", contentValues, null, null);
            DatabaseSchema.closeCursor(chatDatabase, null);
            resultSucess = true;
        }
        return resultSucess;
    }

    /**
     * Fills p from the first row of myProfile. Fields whose stored text is null or empty keep
     * whatever value p already had, and an empty table leaves p unchanged.
     */
    public static void loadProfile(UserProfile p, Context context) {
        if (p == null) {
            p = new UserProfile();
        }
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from myProfile");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), null);
        LocalCryptoFacade localCryptoFacade = new LocalCryptoFacade();
        // Only the first row is read, and any further rows are ignored.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String headPath = cursor.getString(cursor.getColumnIndex("headPath"));
            String fullName = cursor.getString(cursor.getColumnIndex("fullName"));
            String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String city = cursor.getString(cursor.getColumnIndex("city"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            String company = cursor.getString(cursor.getColumnIndex("company"));
            String aboutme = cursor.getString(cursor.getColumnIndex("aboutme"));
            // Plain columns are copied straight from the cursor with no decryption.
            p.userId = cursor.getLong(cursor.getColumnIndex("userId"));
            p.kexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
            p.gender = cursor.getString(cursor.getColumnIndex("gender"));
            p.profileVersionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
            p.revision = cursor.getInt(cursor.getColumnIndex("friendVersionCode"));
            if (!StringUtil.isEmpty(headPath)) {
                headPath = localCryptoFacade.decryptString(headPath);
                headPath = PathUtil.toAppPath(headPath);
                p.photoId = headPath;
            }
            if (!StringUtil.isEmpty(fullName)) {
                fullName = localCryptoFacade.decryptString(fullName);
                p.nickName = fullName;
            }
            if (!StringUtil.isEmpty(birthday)) {
                birthday = localCryptoFacade.decryptString(birthday);
                p.birthday = birthday;
            }
            if (!StringUtil.isEmpty(mobile)) {
                mobile = localCryptoFacade.decryptString(mobile);
                p.mobile = mobile;
            }
            if (!StringUtil.isEmpty(email)) {
                email = localCryptoFacade.decryptString(email);
                p.email = email;
            }
            if (!StringUtil.isEmpty(city)) {
                city = localCryptoFacade.decryptString(city);
                p.city = city;
            }
            if (!StringUtil.isEmpty(state)) {
                state = localCryptoFacade.decryptString(state);
                p.state = state;
            }
            if (!StringUtil.isEmpty(company)) {
                company = localCryptoFacade.decryptString(company);
                p.company = company;
            }
            if (!StringUtil.isEmpty(aboutme)) {
                aboutme = localCryptoFacade.decryptString(aboutme);
                p.aboutme = aboutme;
            }
            // The country comes from loadCountry, which builds a new CountryList on each call.
            p.region = loadCountry(cursor.getInt(cursor.getColumnIndex("countryId")), context);
        }
        DatabaseSchema.closeCursor(chatDatabase, cursor);
    }

    /**
     * Returns the first row's kexinId as a decimal string, or null when the table is empty; a
     * stored value of 12345 gives "12345".
     */
    public static String loadKexinId(Context context) {
        String kexinId = null;
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from myProfile");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                long mKexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
                kexinId = String.valueOf(mKexinId);
            }
        }
        DatabaseSchema.closeCursor(chatDatabase, cursor);
        return kexinId;
    }

    /**
     * Reads only the unencrypted columns plus the country, so no decryption happens, and p's text
     * fields are left untouched.
     */
    public static void loadProfileIds(UserProfile p, Context context) {
        if (p == null) {
            p = new UserProfile();
        }
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from myProfile");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                p.userId = cursor.getLong(cursor.getColumnIndex("userId"));
                p.kexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
                p.gender = cursor.getString(cursor.getColumnIndex("gender"));
                p.profileVersionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
                p.revision = cursor.getInt(cursor.getColumnIndex("friendVersionCode"));
                p.region = loadCountry(cursor.getInt(cursor.getColumnIndex("countryId")), context);
            }
        }
        DatabaseSchema.closeCursor(chatDatabase, cursor);
    }

    /**
     * Builds a new CountryList for every call and asks it for the country with the given id.
     */
    public static Country loadCountry(int countryId, Context context) {
        return new CountryList(context).getCountry(countryId);
    }

    /**
     * Counts the rows in myProfile and returns 0 when the cursor yields no row.
     */
    public static int countProfiles(Context context) {
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select count(*) from myProfile ");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), null);

        int num = 0;
        if (cursor.moveToFirst()) {
            num = cursor.getInt(0);
        }
        DatabaseSchema.closeCursor(chatDatabase, cursor);
        return num;
    }

}
