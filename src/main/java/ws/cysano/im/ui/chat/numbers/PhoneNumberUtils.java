/*
 * Normalizes, formats and classifies phone numbers. Most methods first reduce input with
 * digitsOnly, treat 4 to 6 digits as a short code, and ask VirtualNumberHelper for a known country
 * code or plain number. Only then do they try the Jucore parser's IsValidNumber for a fixed list
 * of calling codes, counting errCode 0 as valid, with stripRegionPrefix removing each code's
 * prefix before the check. When nothing matches, some methods fall back to the device's network
 * country or to libphonenumber.
 */
package ws.cysano.im.ui.chat.numbers;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PhoneNumberUtils {

    /**
     * The helper's region picks the format through PrivateNumberUtils. Without a formatted result,
     * an 11-digit number starting with 1 becomes (AAA)BBB-CCCC, so 14155550123 gives
     * (415)555-0123, and a number starting with 86 becomes "+86 " plus the rest. Any other number
     * comes back as plain digits.
     */
    public static String formatDisplay(String phoneNumber) {
        String result = "";
        if (StringUtil.isEmpty(phoneNumber)) {
            return "";
        } else {
            result = digitsOnly(phoneNumber);
            if (StringUtil.isEmpty(result)) {
                return "";
            }
            String region = new VirtualNumberHelper().getCountryCode(result);
            String formated = null;
            if (!StringUtil.isEmpty(region)) {
                // The region is reduced to digits before parseInt, so a value such as "+44" gives
                // 44.
                formated = PrivateNumberUtils.formatPhoneNumber(result, Integer.parseInt(digitsOnly(region)));
            }
            if (formated == null) {
                if (result.indexOf("1") == 0) {
                    if (result.length() == 11) {
                        StringBuffer sb_phone = new StringBuffer();
                        sb_phone.append("(").append(result.substring(1, 4))
                                .append(")").append(result.substring(4, 7))
                                .append("-").append(result.substring(7));
                        result = sb_phone.toString();
                    }
                } else if (result.indexOf("86") == 0) {
                    result = "+86 " + result.substring(2);
                }
            } else {
                result = formated;
            }
        }
        return result;
    }

    /**
     * Keeps each character for which Character.isDigit is true, so "+1 (415) 555-0123" gives
     * "14155550123"; null or empty input gives "".
     */
    public static String digitsOnly(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return "";
        }
        char[] number = phoneNumber.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length; i++) {
            char c = number[i];
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same filter as digitsOnly, but '+' is kept wherever it appears.
     */
    public static String digitsAndPlus(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return "";
        }
        char[] number = phoneNumber.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length; i++) {
            char c = number[i];
            if (Character.isDigit(c) || '+' == c) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Short codes come back as digits, and known virtual numbers come back as the helper's plain
     * number. Otherwise the digits are tried as a national number under 1, then 44, then 86, and
     * the first valid code is prefixed; a valid US 4155550123 becomes 14155550123.
     */
    public static String normalizeNumber(String phoneNumber) {
        String result = "";
        if (StringUtil.isEmpty(phoneNumber)) {
            return "";
        }
        result = digitsOnly(phoneNumber);
        if (StringUtil.isEmpty(result)) {
            return "";
        }

        if (isShortCode(result)) {
            return result;
        }

        String real_number = new VirtualNumberHelper().getPlainNumber(result);
        if (real_number == null) {
            IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                    .getPhoneNumberParser()
                    .IsValidNumber((short) 1, result);
            if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                return "1" + result;
            } else {
                IsValidNumberReturnValue isValidNumberReturnValue1 = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber((short) 44, result);
                if (isValidNumberReturnValue1 != null && isValidNumberReturnValue1.errCode == 0) {
                    return "44" + result;
                } else {
                    IsValidNumberReturnValue isValidNumberReturnValue2 = Jucore.getInstance()
                            .getPhoneNumberParser().IsValidNumber((short) 86, result);

                    if (isValidNumberReturnValue2 != null && isValidNumberReturnValue2.errCode == 0) {
                        return "86" + result;
                    }
                    // Digits already shaped like a full Chinese number (86 plus 11 digits) or
                    // North American number (1 plus 10 digits) are returned unchanged.
                    if ((result.indexOf("86") == 0 && result.length() == 13)
                            || (result.indexOf("1") == 0 && result.length() == 11)) {
                        return result;
                    }
                    // As a last resort, the network country code is prefixed only when the length
                    // fits: 11 digits for 86, 10 for 1 or 44. Any other length returns the digits
                    // as given.
                    String netRegion = PhoneUtil.getNetworkCountry(AppDataManager.peekInstance().getContext()).phoneCode;
                    if (!StringUtil.isEmpty(netRegion) && "86".equals(netRegion) && result.length() == 11) {
                        result = "86" + result;
                    } else if (!StringUtil.isEmpty(netRegion) && "1".equals(netRegion) && result.length() == 10) {
                        result = "1" + result;
                    } else if (!StringUtil.isEmpty(netRegion) && "44".equals(netRegion) && result.length() == 10) {
                        result = "44" + result;
                    }
                    return result;
                }
            }
        } else {
            result = real_number;
            return result;
        }
    }

    /**
     * Works like normalizeNumber but tries eight codes in the order 1, 86, 44, 34, 32, 31, 46, 52,
     * and strips each code's own prefix first, so the input may already carry its code. For
     * example, 8613812345678 under 86 checks 13812345678 and returns 86 plus that. There is no
     * network-country fallback.
     */
    public static String withCountryPrefix(String phoneNumber) {
        String result = "";
        if (StringUtil.isEmpty(phoneNumber)) {
            return "";
        }
        result = digitsOnly(phoneNumber);
        if (StringUtil.isEmpty(result)) {
            return "";
        }

        if (isShortCode(result)) {
            return result;
        }

        String real_number = new VirtualNumberHelper().getPlainNumber(result);
        if (real_number == null) {
            final short[] regions = new short[]{1, 86, 44, 34, 32, 31, 46, 52};
            for (short country_code : regions) {
                String valid_number = stripRegionPrefix(result, country_code);
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber(country_code, valid_number);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    return Integer.toString(country_code) + valid_number;
                }
            }

            if ((result.indexOf("86") == 0 && result.length() == 13)
                    || (result.indexOf("1") == 0 && result.length() == 11)
                    || (result.indexOf("44") == 0 && result.length() == 13)) {
                return result;
            }
            return result;
        } else {
            result = real_number;
            return result;
        }
    }

    /**
     * Removes a leading "86", or else a leading "1", without validating, so any number that begins
     * with 1 loses that digit; null or empty gives "".
     */
    public static String stripCountryCode(String phoneNumber) {
        if (!StringUtil.isEmpty(phoneNumber)) {
            if (phoneNumber.indexOf("86") == 0 && 2 <= phoneNumber.length()) {
                phoneNumber = phoneNumber.substring(2);
            } else if (phoneNumber.indexOf("1") == 0 && 1 <= phoneNumber.length()) {
                phoneNumber = phoneNumber.substring(1);
            }
        } else {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    /**
     * Returns the helper's code when it is non-empty. Otherwise it returns the first of 1, 44, 86,
     * 34, 32, 31, 52, 46 under which the stripped number is valid. The input is not reduced to
     * digits first.
     */
    public static String detectRegion(String phoneNumber) {
        String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
        if (StringUtil.isEmpty(region)) {
            final short[] countryCodes = new short[]{1, 44, 86, 34, 32, 31, 52, 46};
            for (short country_code : countryCodes) {
                String valid_number = stripRegionPrefix(phoneNumber, country_code);
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber(country_code, valid_number);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    region = "" + country_code;
                    return region;
                }
            }
        }
        // The network country is used only when the helper returned null; an empty string from the
        // helper with no parser match is returned as it is.
        if (region == null) {
            region = PhoneUtil.getNetworkCountry(AppDataManager.peekInstance().getContext()).phoneCode;
        }
        return region;
    }

    /**
     * A leading 0 counts as domestic without further checks. Otherwise the number is domestic when
     * the helper's region is 1 or 86, or, with no region, when it is valid under 1 or 86.
     */
    public static boolean isDomesticNumber(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        } else if (phoneNumber.startsWith("0")) {
            return true;
        } else {
            phoneNumber = digitsOnly(phoneNumber);
            String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
            if (StringUtil.isEmpty(region)) {
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber((short) 1, phoneNumber);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    return true;
                } else {
                    IsValidNumberReturnValue isValidNumberReturnValue2 = Jucore.getInstance()
                            .getPhoneNumberParser().IsValidNumber((short) 86, phoneNumber);
                    if (isValidNumberReturnValue2 != null && isValidNumberReturnValue2.errCode == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return "1".equals(region) || "86".equals(region);
            }
        }
    }

    /* True for short codes and for numbers that are valid US or China numbers. */
    public static boolean isPossibleChinaNumber(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        } else {
            phoneNumber = digitsOnly(phoneNumber);
            if (isShortCode(phoneNumber)) {
                return true;
            }

            String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
            if (StringUtil.isEmpty(region)) {
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber((short) 1, phoneNumber);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    return true;
                }

                IsValidNumberReturnValue isValidNumberReturnValue2 = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber((short) 86, phoneNumber);
                return isValidNumberReturnValue2 != null && isValidNumberReturnValue2.errCode == 0;
            } else {
                return "1".equals(region) || "86".equals(region);
            }
        }
    }

    /**
     * Short codes count. Otherwise the helper's region must be "1", or, with no region, the digits
     * as given must be valid under code 1, with no prefix stripped.
     */
    public static boolean isPossibleUsNumber(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        } else {
            phoneNumber = digitsOnly(phoneNumber);
            if (isShortCode(phoneNumber)) {
                return true;
            }

            String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
            if (StringUtil.isEmpty(region)) {
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber((short) 1, phoneNumber);
                return isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0;
            } else {
                return "1".equals(region);
            }
        }
    }

    /**
     * Codes 1 and 86 are delegated to isPossibleChinaNumber, so either code accepts both US and
     * Chinese numbers. For other codes, short codes match, then a valid stripped number matches;
     * for 44, "447700900123" is checked as "7700900123". Failing that, detectRegion's answer must
     * equal the code, and if it is empty, isValidForRegion decides.
     */
    public static boolean matchesRegion(String phoneNumber, short regionCode) {
        if (regionCode == 1 || regionCode == 86) {
            return PhoneNumberUtils.isPossibleChinaNumber(phoneNumber);
        } else if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        } else {
            phoneNumber = digitsOnly(phoneNumber);
            if (PhoneNumberUtils.isShortCode(phoneNumber)) {
                return true;
            }

            String region = null;

            String valid_number = stripRegionPrefix(phoneNumber, regionCode);
            IsValidNumberReturnValue isValidNumberReturnValue =
                    Jucore.getInstance().getPhoneNumberParser().IsValidNumber(regionCode, valid_number);
            if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                region = "" + regionCode;
            }

            if (StringUtil.isEmpty(region)) {
                region = PhoneNumberUtils.detectRegion(phoneNumber);
            }
            if (StringUtil.isEmpty(region)) {
                return PhoneNumberUtils.isValidForRegion(phoneNumber, regionCode);
            } else {
                return region.equals(String.valueOf(regionCode));
            }
        }
    }

    /**
     * Short codes and numbers the helper assigns a region to count as valid without a parser
     * check. Otherwise the result is true only if one of the eight codes accepts the number.
     */
    public static boolean isValidAnyRegion(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        }
        phoneNumber = digitsOnly(phoneNumber);
        if (isShortCode(phoneNumber)) {
            return true;
        }

        String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
        if (StringUtil.isEmpty(region)) {
            final short[] regions = new short[]{1, 86, 44, 34, 32, 31, 52, 46};

            // Each code strips its own prefix from the number as given, so 13812345678 is checked
            // as 3812345678 under 1 and as 13812345678 under 86.
            for (short r : regions) {
                String valid_number = stripRegionPrefix(phoneNumber, r);
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber(r, valid_number);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    return true;
                }
            }
        }

        if (StringUtil.isEmpty(region)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The Jucore parser checks the stripped number first. If that fails, libphonenumber parses it
     * with the ISO region from PhoneNumbers.countryCodeToIso and judges it, and any exception
     * counts as invalid.
     */
    public static boolean isValidForRegion(String phoneNumber, short regionCode) {
        boolean isValid = false;
        String valid_number = stripRegionPrefix(phoneNumber, regionCode);
        IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance().getPhoneNumberParser().
                IsValidNumber(regionCode, valid_number);
        if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
            isValid = true;
        } else {
            Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
            try {
                String regionCodeStr = PhoneNumbers.countryCodeToIso(regionCode);
                pn = PhoneNumberUtil.getInstance().parse(valid_number, regionCodeStr); // "US" "CN" "GB"
                isValid = PhoneNumberUtil.getInstance().isValidNumber(pn);
            } catch (Exception e) {
                e.printStackTrace();
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * For code 1, a single leading "1" is dropped. For any other code, two characters are dropped
     * when the number starts with the code's digits; ("447700900123", 44) gives "7700900123". The
     * number must be non-null.
     */
    public static String stripRegionPrefix(String phoneNumber, short regionCode) {
        if (regionCode == 1) {
            if (phoneNumber.indexOf("1") == 0) {
                phoneNumber = phoneNumber.substring(1);
            }
        } else if (phoneNumber.indexOf("" + regionCode) == 0) {
            phoneNumber = phoneNumber.substring(2);
        }
        return phoneNumber;
    }

    /**
     * True when the helper's region is "86", or, with no region, when the digits as given are
     * valid under 86.
     */
    public static boolean isChinaRegionNumber(String phoneNumber) {
        boolean isChina = false;
        final short region_code = 86;
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        } else {
            phoneNumber = digitsOnly(phoneNumber);
            String region = new VirtualNumberHelper().getCountryCode(phoneNumber);
            if (StringUtil.isEmpty(region)) {
                IsValidNumberReturnValue isValidNumberReturnValue = Jucore.getInstance()
                        .getPhoneNumberParser().IsValidNumber(region_code, phoneNumber);
                if (isValidNumberReturnValue != null && isValidNumberReturnValue.errCode == 0) {
                    isChina = true;
                }

            } else {
                isChina = "86".equals(region);
            }
        }
        return isChina;
    }

    /**
     * Counts the digits that remain after filtering: "12345" is a short code, while "123" and
     * "1234567" are not.
     */
    public static boolean isShortCode(String phoneNumber) {
        phoneNumber = digitsOnly(phoneNumber);
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        }
        int len = phoneNumber.length();
        return len < 7 && len >= 4;
    }

    public static boolean isSpecialRegion(int code) {
        return code == 44 || code == 34;
    }

    /**
     * Maps a calling code to a country-name string resource; any code not listed falls back to the
     * US name.
     */
    public static int getRegionNameRes(int code) {
        int resId = R.string.Key_6401_US;
        if (code == 86) {
            resId = R.string.Key_6409_China_short;
        } else if (code == 1) { // US
            resId = R.string.Key_6401_US;
        } else if (code == 44) {
            resId = R.string.Key_6407_UK;
        } else if (code == 34) {
            resId = R.string.Key_6406_Spain;
        } else if (code == 32) {
            resId = R.string.Key_6405_Belgian;
        } else if (code == 46) {
            resId = R.string.Key_6408_Sweden;
        } else if (code == 52) {
            resId = R.string.Key_6410_mexico;
        } else if (code == 7) {
            resId = R.string.Key_6409_Russia;
        } else if (code == 31) {
            resId = R.string.Key_6404_Netherlands;
        }
        return resId;
    }

    /**
     * Keeps entries whose countryCode equals code, in their original order; null or empty input
     * gives an empty list, never null.
     */
    public static ArrayList<PhoneBean> filterByCountry(int code, ArrayList<PhoneBean> phoneList) {
        ArrayList<PhoneBean> result = new ArrayList<PhoneBean>();
        if (phoneList != null && !phoneList.isEmpty()) {
            for (PhoneBean info : phoneList) {
                if (info.countryCode == code) {
                    result.add(info);
                }
            }
        }
        return result;
    }
}
