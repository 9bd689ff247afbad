/*
 * Represents one call-history row: the dialled and raw numbers, the shown name, call type and
 * status, and list state such as avatar, selection and unread count. Name and number text come
 * from PrivateNumberUtils, and a non-empty displayName takes priority. encryptPhone,
 * encryptPhoneFallback and decryptPhone wrap LocalCrypto and share the encryptPrefix marker. Text
 * encrypted without a password is stored with the marker in front, so decryptPhone can pick the
 * matching path. Only seven fields go through the parcel, and equals and hashCode depend on
 * dialNumber and rawNumber alone.
 */
package ws.cysano.im.privatenumber.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class HistoryBean implements Parcelable {
    public int index;
    public String dialNumber;
    public String rawNumber;
    public String displayName;
    public int countryCode;
    public int areaCode;
    public int callType;
    public int callStatus;
    public Bitmap avatar;
    /** picture of the remote number for list rows: a file, else the avatar of this contact id */
    public String iconPath;
    public long iconId;
    public boolean selected;
    public int state;
    public long duration;
    public long callTime;
    public long lastUsed = -1;
    public int unreadCount;
    public int userId;
    public boolean isPhoneContact;
    public int numberFlag;


    /**
     * An empty displayName falls back to formatNumber, which formats rawNumber with countryCode.
     */
    public String getShownName() {
        if (!StringUtil.isEmpty(displayName)) {
            return displayName;
        } else {
            return formatNumber();
        }
    }

    public String formatNumber() {
        return PrivateNumberUtils.formatPhoneNumber(rawNumber, countryCode);
    }

    /**
     * Pairs dialNumber with areaCode, unlike formatNumber, which pairs rawNumber with countryCode.
     */
    public String formatAreaNumber() {
        return PrivateNumberUtils.formatPhoneNumber(dialNumber, areaCode);
    }

    /**
     * Makes the same choice as getShownName, but the fallback is the simpler PrivateNumberUtils
     * format.
     */
    public String getDisplayLabel() {
        if (!StringUtil.isEmpty(displayName)) {
            return displayName;
        } else {
            return formatPlainNumber();
        }
    }

    public String formatPlainNumber() {
        return PrivateNumberUtils.formatPhoneNumberSimple(rawNumber, countryCode);
    }

    /**
     * decryptPhone strips exactly two characters when it sees this marker, so the marker's length
     * must stay two unless decryptPhone changes with it.
     */
    public static String encryptPrefix = "==";

    /**
     * Returns "" for empty input or when AppDataManager has no instance yet. With localLogin set,
     * the text is encrypted with password and carries no marker. Otherwise it is encrypted without
     * a password and encryptPrefix is put in front.
     */
    public String encryptPhone(String password, String phoneNum) {

        if (StringUtil.isEmpty(phoneNum)) {
            return "";
        }

        String result = "";
        AppDataManager kexinData = AppDataManager.peekInstance();
        if (kexinData == null) {
            Logger.log("getEncryptPhone", "abort -- kexinData null");
        } else {
            if (kexinData.localLogin
                    || kexinData.localLogin) {
                result = new LocalCrypto().encryptText(phoneNum, password);
            } else {
                Logger.log("getEncryptPhone", "not local login");
                // prefixed so decryptPhone knows no password was used
                result = new LocalCrypto().encryptText(phoneNum);
                result = encryptPrefix + result;
            }
        }

        return result;
    }

    /**
     * Always takes the no-password path and adds encryptPrefix, so password is not used. Empty
     * input or a missing AppDataManager instance gives "".
     */
    public String encryptPhoneFallback(String password, String phoneNum) {

        if (StringUtil.isEmpty(phoneNum)) {
            return "";
        }

        AppDataManager kexinData = AppDataManager.peekInstance();
        if (kexinData == null) {
            Logger.log("getEncryptPhone",
                    "abort --- kexinData null");
            return "";
        }

        String result = new LocalCrypto().encryptText(phoneNum);
        result = encryptPrefix + result;
        return result;
    }

    /**
     * The marker picks the path: "==abc" is decrypted as "abc" without a password, and text
     * without the marker is decrypted with password. Empty input gives "".
     */
    public String decryptPhone(String password, String encryptText) {
        String result = "";
        if (StringUtil.isEmpty(encryptText)) {
            return "";
        }

        if (encryptText.startsWith(encryptPrefix)) {
            result = encryptText.substring(2);
            result = new LocalCrypto().decryptText(result);
        } else {
            result = new LocalCrypto().decryptText(encryptText, password);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dialNumber);
        dest.writeString(rawNumber);
        dest.writeString(displayName);
        dest.writeInt(countryCode);
        dest.writeInt(areaCode);
        dest.writeInt(callType);
        dest.writeInt(callStatus);
    }

    public static final Parcelable.Creator<HistoryBean> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return newBeanArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readBean(source);
        }

        public HistoryBean[] newBeanArray(int size) {
            return null;
        }

        public HistoryBean readBean(Parcel source) {
            HistoryBean bean = new HistoryBean();
            bean.dialNumber = source.readString();
            bean.rawNumber = source.readString();
            bean.displayName = source.readString();
            bean.countryCode = source.readInt();
            bean.areaCode = source.readInt();
            bean.callType = source.readInt();
            bean.callStatus = source.readInt();
            return bean;
        }
    };


    /**
     * Returns false when obj is null or this bean's dialNumber or rawNumber is empty. Otherwise
     * the other object is cast and both numbers must match.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (obj == null || StringUtil.isEmpty(this.dialNumber) || StringUtil.isEmpty(this.rawNumber)) {
            return false;
        }
        if (obj != this) {
            HistoryBean hBean = (HistoryBean) obj;
            if (!dialNumber.equals(hBean.dialNumber) || !rawNumber.equals(hBean.rawNumber)) {
                isEqual = false;
            }
        }
        return isEqual;
    }

    /**
     * Starts from 1 * 37 = 37 and folds in dialNumber, then rawNumber, through combineHash,
     * skipping either when null. Equal beans share both strings, so they hash the same.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        int prime = 37;
        hash = hash * prime;
        hash = combineHash(this.dialNumber, hash);
        hash = combineHash(this.rawNumber, hash);
        return hash;
    }

    private int combineHash(String str, int hash) {
        int prime = 37;
        if (str != null) {
            hash = hash * prime + str.hashCode();
        }
        return hash;
    }

}
