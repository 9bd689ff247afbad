/*
 * Holds one private number offered for application. It adds local fields such as status,
 * verification code and flags to the shared phone-info struct, and renders the number as text.
 * Each format method first cuts the country-code and area-code digits off the front of
 * phoneNumber, counting them from the decimal lengths of the two int codes, and builds its own
 * form from the rest. writeToParcel and readBean move the same fields in the same order, and that
 * order is the parcel layout both must keep. equals and hashCode look only at countryCode,
 * areaCode and phoneNumber.
 */
package ws.cysano.im.privatenumber.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.util.StringUtil;

public class CodeBean extends PrivatePhoneInfoCanApply implements Parcelable {
    public String remark;
    public String note;
    public int sourceType;
    public int status;
    public boolean enabled;
    public String verifyCode;
    public boolean verified;

    public String formatNumberWithDashes() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            // phoneNumber must start with both codes written out. For countryCode 1 and areaCode
            // 212, the first 1 + 3 = 4 characters are dropped, and a shorter string makes
            // substring throw.
            int beforeNumberLength = String.valueOf(countryCode).length() + String.valueOf(areaCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            StringBuilder sb = new StringBuilder(result);
            int startPosition = sb.length() - 4;
            // Dashes go in every four digits counting from the right, and i > 0 keeps one off the
            // front: "5551234" becomes "555-1234" and "12345678" becomes "1234-5678".
            for (int i = startPosition; i > 0; i = i - 4) {
                sb.insert(i, "-");
            }

            result = sb.toString();
            result = "(" + areaCode + ")" + result;
        }
        return result;
    }

    /**
     * No dash and no space follow the area code: countryCode 1, areaCode 212 and phoneNumber
     * "12125551234" give "+1 2125551234".
     */
    public String formatInternational() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            int beforeNumberLength = String.valueOf(countryCode).length() + String.valueOf(areaCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            result = "+" + String.valueOf(countryCode) + " " + String.valueOf(areaCode) + result;
        }
        return result;
    }

    /**
     * The digits after the codes are kept whole and "-XXXX" is appended, so "12125551234" gives
     * "(212)5551234-XXXX".
     */
    public String formatMaskedNumber() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            int beforeNumberLength = String.valueOf(countryCode).length() + String.valueOf(areaCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            result = "(" + areaCode + ")" + result + "-XXXX";
        }
        return result;
    }

    private boolean isPhoneNumberEmpty() {
        return phoneNumber == null || StringUtil.isEmpty(phoneNumber);
    }

    /**
     * Country code 1 and any code of 0 or below count as not foreign.
     */
    public boolean isForeign() {
        return countryCode > 0 && countryCode != 1;
    }

    public static final Parcelable.Creator<CodeBean> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return newBeanArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readBean(source);
        }

        public CodeBean[] newBeanArray(int size) {
            return null;
        }

        // Reads in the exact order writeToParcel writes. remark and note are never written, so a
        // bean rebuilt here has them null.
        public CodeBean readBean(Parcel source) {
            CodeBean bean = new CodeBean();
            bean.countryCode = source.readInt();
            bean.areaCode = source.readInt();
            bean.phoneNumber = source.readString();
            bean.isoCountryName = source.readString();
            bean.providerId = source.readInt();
            bean.phoneType = source.readInt();
            bean.sourceType = source.readInt();
            bean.status = source.readInt();
            bean.enabled = source.readByte() == 1;
            bean.verifyCode = source.readString();
            bean.verified = source.readByte() == 1;
            bean.packageServiceId = source.readString();
            bean.cityName = source.readString();
            bean.category = source.readInt();
            return bean;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(countryCode);
        dest.writeInt(areaCode);
        dest.writeString(phoneNumber);
        dest.writeString(isoCountryName);
        dest.writeInt(providerId);
        dest.writeInt(phoneType);
        dest.writeInt(sourceType);
        dest.writeInt(status);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(verifyCode);
        dest.writeInt(verified ? 1 : 0);
        dest.writeString(packageServiceId);
        dest.writeString(cityName);
        dest.writeInt(category);
    }

    /**
     * Returns false when obj is null or this phoneNumber is null, even for obj == this. Any other
     * object is cast to CodeBean and must match countryCode, areaCode and phoneNumber.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (obj == null || phoneNumber == null) {
            return false;
        }
        if (obj != this) {
            CodeBean cBean = (CodeBean) obj;
            if (this.countryCode != cBean.countryCode || this.areaCode != cBean.areaCode || !this.phoneNumber.equals(cBean.phoneNumber)) {
                isEqual = false;
            }
        }
        return isEqual;
    }

    /**
     * For countryCode 1 and areaCode 212: 1*37*37 + 1 = 1370, then 1370*37 + 212 = 50902, then
     * 50902*37 plus phoneNumber.hashCode(), with int overflow wrapping.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        int prime = 37;
        hash = hash * prime * prime + this.countryCode;
        hash = hash * prime + this.areaCode;
        hash = combineHash(this.phoneNumber, hash);
        return hash;
    }

    /**
     * A null string leaves hash unchanged, so a bean with no phoneNumber hashes on its two codes
     * alone.
     */
    private int combineHash(String str, int hash) {
        int prime = 37;
        if (str != null) {
            hash = hash * prime + str.hashCode();
        }
        return hash;
    }
}
