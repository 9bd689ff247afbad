/*
 * Holds the signed-in user's profile and some account-wide flags. Profile fields are read and
 * written through MyProfileTable. The deactivation flags and id are mirrored as strings in
 * PreferenceKeys: setters store them and loaders read them back. The photo is a local file path
 * handled with LocalCryptoFacade, and toUserProfileInfo converts the fields into a
 * UserProfileInfo, choosing the region name by app language.
 */
package ws.cysano.im.model.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;

public class UserProfile {

    /** Kept offline by the user: HeartbeatManager then leaves the connection alone. */
    public boolean offlineMode;

    public boolean isOfflineMode(Context context) {
        // Returns only the in-memory field; the context argument is not used.
        return offlineMode;
    }

    public String photoId;
    public long userId;
    public long kexinId;
    public String nickName;
    public String gender;
    public String birthday;
    public String mobile;
    public String email;
    public Country region;
    public String state;
    public String city;
    public String company;
    public String aboutme;
    public boolean isVisible;
    public int profileVersionCode;
    public int revision;
    // phone number verification of the account: verified, state and attempts
    public boolean phoneVerified;
    public int verifyState;
    public int verifyCount;

    /**
     * These fields cache values also stored in PreferenceKeys under keys of the same names.
     */
    private boolean hadLaunchDeactivate;
    private boolean hasDeactivate;
    private long deactivateUserId;

    public void setHadLaunchDeactivate(boolean hadLaunchDeactivate, Context context) {
        this.hadLaunchDeactivate = hadLaunchDeactivate;
        // The boolean is stored as its text form, "true" or "false".
        PreferenceKeys.putString2("hadLaunchDeactivate",
                hadLaunchDeactivate + "", context);
    }

    public boolean loadHasDeactivate(Context context) {
        String hasDeactivateStr = PreferenceKeys.getString2(
                "hasDeactivate", context);
        // An absent or empty stored value reads as false, and Boolean.parseBoolean also gives
        // false for any text other than "true", ignoring case.
        if (!StringUtil.isEmpty(hasDeactivateStr)) {
            hasDeactivate = Boolean.parseBoolean(hasDeactivateStr);
        } else {
            hasDeactivate = false;
        }
        return hasDeactivate;
    }

    /**
     * True while the manual do-not-disturb switch of the notification settings is on.
     */
    public boolean isDoNotDisturb(Context context) {
        return PreferenceKeys.getBooleanDefaultFalse("notification_settings_manualwurao_notification", context);
    }

    public void setHasDeactivate(boolean hasDeactivate, Context context) {
        this.hasDeactivate = hasDeactivate;
        PreferenceKeys.putString2("hasDeactivate",
                hasDeactivate + "", context);
    }

    public long getDeactivateUserId(Context context) {
        String deactivateUserIdStr = PreferenceKeys.getString2(
                "deactivateUserId", context);
        // With nothing stored, the cached field is returned unchanged (0 on a new object); a
        // stored value that is not a valid long makes Long.parseLong throw NumberFormatException.
        if (!StringUtil.isEmpty(deactivateUserIdStr)) {
            deactivateUserId = Long.parseLong(deactivateUserIdStr);
        }
        return deactivateUserId;
    }

    public void setDeactivateUserId(long deactivateUserId, Context context) {
        this.deactivateUserId = deactivateUserId;
        PreferenceKeys.putString2("deactivateUserId",
                deactivateUserId + "", context);
    }

    /**
     * The stored country, else the device's own country.
     */
    public Country getRegion(Context context) {
        // The fallback is not saved into region, so it is looked up again on each call while
        // region is null.
        return region != null ? region : PhoneUtil.getLocalCountry(context);
    }

    public void setRegion(Country region) {
        this.region = region;
    }

    public void saveProfile(Context context) {
        MyProfileTable.loadProfile(this, context);
    }

    public void updateProfile(Context context) {
        MyProfileTable.loadProfileIds(this, context);
    }

    public void deleteProfile(Context context) {
        MyProfileTable.clearProfile(context);
    }

    public void saveIfAbsent(Context context) {
        // Inserts only when the table has no rows at all, so any existing profile row is left as
        // it is.
        int count = MyProfileTable.countProfiles(context);
        if (count == 0) {
            MyProfileTable.insertProfile(this, context);
        }
    }

    public boolean existsInDatabase(Context context) {
        // Returns whatever MyProfileTable.updateProfile reports for this object.
        return MyProfileTable.updateProfile(this, context);
    }

    public boolean loadById(Context context, long id) {
        return MyProfileTable.updateProfileForUser(this, context, id);
    }

    public Bitmap loadPhoto() {
        Bitmap photo = null;
        if (!StringUtil.isEmpty(photoId)) {
            // photoId is a file path decrypted into a Bitmap; the result is null when no path is
            // set.
            photo = new LocalCryptoFacade().decryptBitmap(photoId, 0, 0);
        }
        return photo;
    }

    public boolean savePhoto(byte[] buffer, String path, Context context) {
        try {
            if (buffer != null && !StringUtil.isEmpty(path)) {
                LocalCryptoFacade pCrypto = new LocalCryptoFacade();
                pCrypto.verify(buffer, path);
                updatePhotoPath(path, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true in every case, including null input or an exception caught above.
        return true;
    }

    private void updatePhotoPath(String photoPath, Context context) {
        // The old photo file, if there is one, is deleted before photoId and the table are pointed
        // at the new path.
        if (!StringUtil.isEmpty(photoId)) {
            File file = new File(photoId);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
        photoId = photoPath;
        MyProfileTable.updateHeadPath(photoPath, context);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("publicUserId=").append(kexinId).append(",photoId=").append(photoId)
                .append(",nickName=").append(nickName).append(",gender=").append(gender)
                .append(",birthday=").append(birthday).append(",mobile=").append(mobile)
                .append(",email=").append(email);
        return sb.toString();
    }


    public UserProfileInfo toUserProfileInfo() {
        UserProfileInfo info = new UserProfileInfo();
        info.userID = userId;
        info.publicUserId = kexinId;
        info.fullName = nickName;
        // A null gender becomes 0; any other value must be a decimal integer string, so "2" gives
        // 2, while other text makes Integer.valueOf throw NumberFormatException.
        if (gender == null) {
            info.enum_gender_type = 0;
        } else {
            int genderInt = Integer.valueOf(gender);
            info.enum_gender_type = genderInt;
        }

        info.birthday = birthday;
        info.phone = mobile;
        info.email = email;
        info.school = "";
        info.company = company;
        // Stays empty when region is null; otherwise it takes the Chinese name for language "zh"
        // and the English name for any other language.
        info.address_country = "";
        if ("zh".equals(AppStateUtil.getLanguage2())) { // zh_CN
            if (region != null) {
                info.address_country = region.chineseName;
            }
        } else { // english en_US
            if (region != null) {
                info.address_country = region.englishName;
            }
        }
        info.address_state = state;
        info.address_city = city;
        info.aboutme = aboutme;
        info.profileVersionCode = profileVersionCode;
        return info;
    }
}
