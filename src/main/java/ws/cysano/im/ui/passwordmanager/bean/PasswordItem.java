/*
 * Holds one password-manager entry as public fields and carries part of it between Android
 * components through Parcelable. Only the fields written in writeToParcel survive parceling: the
 * rest come back at their defaults, which is 1 for visible and zero or null for the others.
 * Identity rests on passwordId alone, and equals and hashCode agree on it. The other helpers
 * format the two timestamps, wrap LocalCrypto for one string at a time, and pick a string-array
 * resource of default field labels from category and iconName.
 */
package ws.cysano.im.ui.passwordmanager.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PasswordItem implements Parcelable {
    public int passwordId;
    public String iconName;
    public String title;
    public String content;

    public String remark;
    public long createTime;
    public long updateTime;

    public int state;
    public int version;
    public int category;
    public int isFavorite;
    public int count;
    public int order;
    /**
     * Starts at 1 rather than 0 and is not parceled, so an item rebuilt by CREATOR always has
     * visible set to 1.
     */
    public int visible = 1;
    public int encryptType;
    public int status;
    public int extraFlag;

    public int shareType;
    public int orderIndex;

    public int position;

    public int syncFlag;
    public int reserved, reserved2;

    public int parentId;
    public int isMainPassword;
    public int level;
    public int index;
    public int originalIndex;
    public int favorite;
    public int isUpdate;

    /**
     * Looks up a drawable whose resource name equals iconName in the app's own package;
     * Resources.getIdentifier returns 0 when no such drawable exists, so callers must check for 0
     * before using the id.
     */
    public int getIconResId(Context context) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(passwordId);
        dest.writeString(iconName);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(category);
        dest.writeInt(version);
        dest.writeInt(isFavorite);

        dest.writeInt(encryptType);
        dest.writeInt(shareType);
        dest.writeInt(orderIndex);

        dest.writeInt(position);
    }

    /**
     * Builds a fresh item and fills it in the same order that writeToParcel used, so fields not
     * read here keep their initial values.
     */
    public static final Creator<PasswordItem> CREATOR = new Creator() {
        public PasswordItem createFromParcel(Parcel p) {
            PasswordItem item = new PasswordItem();
            item.passwordId = p.readInt();
            item.iconName = p.readString();
            item.title = p.readString();
            item.content = p.readString();
            item.createTime = p.readLong();
            item.updateTime = p.readLong();
            item.category = p.readInt();
            item.version = p.readInt();
            item.isFavorite = p.readInt();

            item.encryptType = p.readInt();
            item.shareType = p.readInt();
            item.orderIndex = p.readInt();

            item.position = p.readInt();
            return item;
        }

        public PasswordItem[] newArray(int size) {
            return null;
        }
    };

    /**
     * Returns "" for null or empty input without creating a LocalCrypto; otherwise passes the
     * ciphertext first and the iv second to decryptText, so the argument order differs from this
     * method's own.
     */
    public String decrypt(String iv, String encryptContent) {
        if (StringUtil.isEmpty(encryptContent)) {
            return "";
        }
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.decryptText(encryptContent, iv);
    }

    /**
     * Mirrors decrypt: empty input gives "" and no crypto object is made, while non-empty text
     * goes to encryptText with the plaintext first and the iv second.
     */
    public String encrypt(String iv, String decryptContent) {
        if (StringUtil.isEmpty(decryptContent)) {
            return "";
        }
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.encryptText(decryptContent, iv);
    }

    /**
     * A createTime of 0 stands for unset and gives "". Otherwise DateFormat.format treats the long
     * as epoch milliseconds and renders it in the default time zone and locale as yyyy-MM-dd
     * HH:mm.
     */
    public String getCreateTimeString() {
        if (createTime == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(createTime);
    }

    /**
     * Same rule as getCreateTimeString, applied to updateTime.
     */
    public String getUpdateTimeString() {
        if (updateTime == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(updateTime);
    }

    /**
     * Two items are equal only when they share a non-zero passwordId; the cast means obj must be a
     * PasswordItem or this throws ClassCastException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        PasswordItem item = (PasswordItem) obj;
        // Items not yet given an id (both 0) never count as equal, unless obj is this same object,
        // which was caught just above.
        if (passwordId == 0 && item.passwordId == 0) {
            return false;
        }

        return passwordId == item.passwordId;
    }

    /**
     * Picks the default label array in two steps: category chooses a switch branch, and inside
     * that branch iconName chooses the array, compared case-insensitively. For example, category 3
     * with iconName "password_icon_credit" gives password_wallet_credit_default. A category
     * outside 2 to 7, or an iconName no branch matches, leaves values null and falls through to
     * the common array.
     */
    public String[] getDefaultValues(Context context) {
        String[] values = null;
        switch (category) {
            case 2:
                // Categories 2, 3, 5 and 7 call equalsIgnoreCase on iconName, so iconName must not
                // be null for them.
                if (iconName.equalsIgnoreCase("password_icon_zhengjiancustom")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_id")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_id_default);
                } else if (iconName.equalsIgnoreCase("password_icon_driver_license")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_driver_license_default);
                } else if (iconName.equalsIgnoreCase("password_icon_passport")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_passport_default);
                } else if (iconName.equalsIgnoreCase("password_icon_social")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_social_security_default);
                } else if (iconName.equalsIgnoreCase("password_icon_greencard") || iconName.equalsIgnoreCase("password_icon_insurance")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_greencard_default);
                } else if (iconName.equalsIgnoreCase("password_icon_membership")) {
                    values = context.getResources().getStringArray(R.array.password_idcard_member_default);
                }
                break;
            case 3:
                if (iconName.equalsIgnoreCase("password_icon_qianbaocustom") || iconName.equalsIgnoreCase("password_icon_securities") ||
                        iconName.equalsIgnoreCase("password_icon_paypal") || iconName.equalsIgnoreCase("password_icon_alipay") ||
                        iconName.equalsIgnoreCase("password_icon_reward")) {
                    values = context.getResources().getStringArray(R.array.password_wallet_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_credit") || iconName.equalsIgnoreCase("password_icon_debit")) {
                    values = context.getResources().getStringArray(R.array.password_wallet_credit_default);
                } else if (iconName.equalsIgnoreCase("password_icon_bankaccount")) {
                    values = context.getResources().getStringArray(R.array.password_wallet_bank_account_default);
                }
                break;
            // Categories 4 and 6 ignore iconName and always give the same array.
            case 4:
                values = context.getResources().getStringArray(R.array.password_account_other_default);
                break;
            case 5:
                if (iconName.equalsIgnoreCase("password_icon_zhanghaocustom")) {
                    values = context.getResources().getStringArray(R.array.password_account_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_qq") || iconName.equalsIgnoreCase("password_icon_weixing") ||
                        iconName.equalsIgnoreCase("password_icon_skype") || iconName.equalsIgnoreCase("password_icon_itunes") || iconName.equalsIgnoreCase("password_icon_dropbox")) {
                    values = context.getResources().getStringArray(R.array.password_account_common_default);
                } else if (iconName.equalsIgnoreCase("password_icon_computer") || iconName.equalsIgnoreCase("password_icon_internet")) {
                    values = context.getResources().getStringArray(R.array.password_account_common_default);
                } else if (iconName.equalsIgnoreCase("password_icon_server")) {
                    values = context.getResources().getStringArray(R.array.password_account_ip_default);
                } else if (iconName.equalsIgnoreCase("password_icon_wireless")) {
                    values = context.getResources().getStringArray(R.array.password_account_network_default);
                } else if (iconName.equalsIgnoreCase("password_icon_game")) {
                    values = context.getResources().getStringArray(R.array.password_account_game_default);
                }
                break;
            case 6:
                values = context.getResources().getStringArray(R.array.password_account_other_default);
                break;
            case 7:
                if (iconName.equalsIgnoreCase("password_icon_calling")) {
                    values = context.getResources().getStringArray(R.array.password_other_telphone_default);
                } else if (iconName.equalsIgnoreCase("password_icon_software")) {
                    values = context.getResources().getStringArray(R.array.password_other_license_key_default);
                }
                break;
        }
        // Fallback for every unmatched case: category 7 with "password_icon_game", for instance,
        // matches nothing in its branch and ends up here with password_account_common_default.
        if (values == null) {
            values = context.getResources().getStringArray(R.array.password_account_common_default);
        }
        return values;
    }

    /**
     * Uses only passwordId, so it stays consistent with equals; an id of 5 gives 1374.
     */
    @Override
    public int hashCode() {
        return 1369 + passwordId;
    }
}
