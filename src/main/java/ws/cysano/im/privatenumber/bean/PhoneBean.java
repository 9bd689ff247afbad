/*
 * Describes one private number the user owns: the fields of the shared struct plus local settings
 * such as alias, plan, greeting, limits and sort and cache times. The copy constructor takes the
 * struct fields from a server item. The format methods then turn phoneNumber, which carries the
 * country and area codes at its front, into display text. getDisplayNumber picks international
 * form for foreign numbers and local form otherwise. writeToParcel and readBean carry a subset of
 * fields in one fixed order, and equals and hashCode use countryCode, areaCode and phoneNumber
 * only.
 */
package ws.cysano.im.privatenumber.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.util.StringUtil;

public class PhoneBean extends PrivatePhoneItemOfMine implements Parcelable {
    public String alias;
    public int serviceFlag;
    public int greetingType;
    public String region;
    public String planCode;
    public String planName;
    public String greetingUrl;
    public int quota;
    public String memo;
    public int callLimit;

    public int sortIndex = 0;
    public long lastModified;

    public long cacheTime;

    public int visibility = 1;
    public long voicemailTime;
    public boolean hidden;
    public long updateTime;
    public int extra;
    public int voicemailLimit;

    public PhoneBean() {

    }

    /**
     * Copies the struct fields one by one. The local fields such as alias, plan, greeting, limits
     * and times are not touched, so they keep their initial values, sortIndex 0 and visibility 1
     * among them.
     */
    public PhoneBean(PrivatePhoneItemOfMine ppiOfMine) {
        this.countryCode = ppiOfMine.countryCode;
        this.areaCode = ppiOfMine.areaCode;
        this.phoneNumber = ppiOfMine.phoneNumber;
        this.payType = ppiOfMine.payType;
        this.gainTime = ppiOfMine.gainTime;
        this.payTime = ppiOfMine.payTime;
        this.expireTime = ppiOfMine.expireTime;
        this.rewardTime = ppiOfMine.rewardTime;
        this.displayName = ppiOfMine.displayName;
        this.primaryFlag = ppiOfMine.primaryFlag;
        this.silentFlag = ppiOfMine.silentFlag;
        this.suspendFlag = ppiOfMine.suspendFlag;
        this.callForwardFlag = ppiOfMine.callForwardFlag;
        this.forwardNumber = ppiOfMine.forwardNumber;
        this.forwardCountryCode = ppiOfMine.forwardCountryCode;
        this.forwardDestCode = ppiOfMine.forwardDestCode;
        this.defaultGreetings = ppiOfMine.defaultGreetings;
        this.voicemailStatus = ppiOfMine.voicemailStatus;
        this.voicemailExpireTime = ppiOfMine.voicemailExpireTime;
        this.useVoicemail = ppiOfMine.useVoicemail;
        this.voicemailId = ppiOfMine.voicemailId;
        this.autoSMSReply = ppiOfMine.autoSMSReply;
        this.autoSMSContent = ppiOfMine.autoSMSContent;
        this.provision = ppiOfMine.provision;
        this.filterString = ppiOfMine.filterString;
        this.providerId = ppiOfMine.providerId;
        this.packageServiceId = ppiOfMine.packageServiceId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * expireTime is a double cast to long, so any value below 1 counts as expired: 0.5 becomes 0,
     * and 0 <= 0 is true.
     */
    public boolean isExpired() {
        return (long) this.expireTime <= 0;
    }

    /**
     * Strips only the country-code digits: countryCode 1 and phoneNumber "12125551234" give
     * "1|2125551234".
     */
    public String formatCountryPrefix() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            int beforeNumberLength = String.valueOf(countryCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            result = countryCode + "|" + result;
        }
        return result;
    }

    /**
     * Foreign numbers are handed to formatInternationalNumber. Others lose both code prefixes and
     * get dashes, so countryCode 1, areaCode 212 and "12125551234" give "(212)555-1234".
     */
    public String formatLocalNumber() {
        String result = "";
        if (isPhoneNumberEmpty()) {
            //do nothing
        } else if (isForeign()) {
            result = formatInternationalNumber();
        } else {
            int beforeNumberLength = String.valueOf(countryCode).length() + String.valueOf(areaCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            StringBuilder sb = new StringBuilder(result);
            int startPosition = sb.length() - 4;
            // Dashes go in every four digits from the right. The i > 0 test stops a dash at
            // position 0, so "12345678" becomes "1234-5678".
            for (int i = startPosition; i > 0; i = i - 4) {
                sb.insert(i, "-");
            }

            result = sb.toString();
            result = "(" + areaCode + ")" + result;
        }
        return result;
    }

    /**
     * With countryCode 44, areaCode 20 and phoneNumber "44207946000", the first 2 + 2 = 4
     * characters go, giving "+44 207946000", with no space after the area code.
     */
    public String formatInternationalNumber() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            int beforeNumberLength = String.valueOf(countryCode).length() + String.valueOf(areaCode).length();
            result = phoneNumber.substring(beforeNumberLength);
            result = "+" + String.valueOf(countryCode) + " " + String.valueOf(areaCode) + result;
        }
        return result;
    }

    /**
     * Drops as many leading characters of forwardNumber as countryCode has digits, then prefixes
     * "+countryCode ". countryCode 1 and forwardNumber "15551234567" give "+1 5551234567".
     */
    public String formatForwardNumber() {
        String result = "";
        if (!isPhoneNumberEmpty()) {
            int beforeNumberLength = String.valueOf(countryCode).length();
            result = forwardNumber.substring(beforeNumberLength);
            result = "+" + String.valueOf(countryCode) + " " + result;
        }
        return result;
    }

    private boolean isPhoneNumberEmpty() {
        return phoneNumber == null || StringUtil.isEmpty(phoneNumber);
    }

    /**
     * True only when planCode is exactly one of the two listed codes. A null or empty planCode
     * gives false before equals is reached.
     */
    public boolean isFreePlan() {
        return !StringUtil.isEmpty(planCode) && (planCode.equals("CM_AND_IAP_CALLINGPLAN_11") || planCode.equals("CM_AND_NEWCALLINGPLAN_01"));
    }

    /**
     * Country code 1 and any code of 0 or below count as not foreign, which sends a number down
     * the local format path.
     */
    public boolean isForeign() {
        return countryCode > 0 && countryCode != 1;
    }

    /**
     * The number as it is shown: international form for a foreign number, local form otherwise.
     */
    public String getDisplayNumber() {
        return isForeign() ? formatInternationalNumber() : formatLocalNumber();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(countryCode);
        dest.writeInt(areaCode);
        dest.writeString(phoneNumber);
        dest.writeInt(payType);
        dest.writeDouble(expireTime);
        dest.writeString(displayName);
        dest.writeInt(primaryFlag ? 1 : 0);
        dest.writeInt(silentFlag ? 1 : 0);
        dest.writeInt(suspendFlag ? 1 : 0);
        dest.writeInt(callForwardFlag ? 1 : 0);
        dest.writeString(forwardNumber);
        dest.writeInt(forwardCountryCode);
        dest.writeInt(forwardDestCode);
        dest.writeInt(useVoicemail);
        dest.writeInt(defaultGreetings);
        dest.writeInt(autoSMSReply);
        dest.writeString(voicemailId);
        dest.writeString(autoSMSContent);
        dest.writeString(greetingUrl);
        dest.writeString(planCode);
        dest.writeString(planName);
        dest.writeInt(voicemailLimit);
        dest.writeInt(greetingType);
        dest.writeInt(callLimit);
        dest.writeString(filterString);
    }

    public static final Parcelable.Creator<PhoneBean> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return newBeanArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readBean(source);
        }

        public PhoneBean[] newBeanArray(int size) {
            return null;
        }

        // Reads field for field in writeToParcel's order, so reordering either side shifts every
        // value after the change.
        public PhoneBean readBean(Parcel source) {
            PhoneBean bean = new PhoneBean();
            bean.countryCode = source.readInt();
            bean.areaCode = source.readInt();
            bean.phoneNumber = source.readString();
            bean.payType = source.readInt();
            bean.expireTime = source.readDouble();
            bean.displayName = source.readString();
            bean.primaryFlag = source.readByte() == 1;
            bean.silentFlag = source.readByte() == 1;
            bean.suspendFlag = source.readByte() == 1;
            bean.callForwardFlag = source.readByte() == 1;
            bean.forwardNumber = source.readString();
            bean.forwardCountryCode = source.readInt();
            bean.forwardDestCode = source.readInt();
            bean.useVoicemail = source.readInt();
            bean.defaultGreetings = source.readInt();
            bean.autoSMSReply = source.readInt();
            bean.voicemailId = source.readString();
            bean.autoSMSContent = source.readString();
            bean.greetingUrl = source.readString();
            bean.planCode = source.readString();
            bean.planName = source.readString();
            bean.voicemailLimit = source.readInt();
            bean.greetingType = source.readInt();
            bean.callLimit = source.readInt();
            bean.filterString = source.readString();
            return bean;
        }
    };

    /**
     * Returns false when obj is null or this phoneNumber is null, even for obj == this. Any other
     * object is cast to PhoneBean and must match both codes and phoneNumber.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (obj == null || phoneNumber == null) {
            return false;
        }
        if (obj != this) {
            PhoneBean pBean = (PhoneBean) obj;
            if (this.countryCode != pBean.countryCode || this.areaCode != pBean.areaCode || !this.phoneNumber.equals(pBean.phoneNumber)) {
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
     * A null string leaves hash unchanged, so a null phoneNumber hashes on the two codes alone.
     */
    private int combineHash(String str, int hash) {
        int prime = 37;
        if (str != null) {
            hash = hash * prime + str.hashCode();
        }
        return hash;
    }

}
