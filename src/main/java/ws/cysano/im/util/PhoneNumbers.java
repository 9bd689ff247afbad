package ws.cysano.im.util;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;

/**
 * Whole-number building and comparison of contact phone numbers, on top of the digit helpers of
 * PhoneNumberUtils (digitsOnly, stripCountryCode, ...), which are reached through this class too.
 * A whole number is the country code followed by the national number, digits only.
 */
public class PhoneNumbers extends PhoneNumberUtils {
    private static final String TAG = "PhoneNumbers";

    /** ISO region ("US", "CN", "GB" ...) of a calling code; "ZZ" when the code is unknown. */
    public static String countryCodeToIso(int countryCode) {
        return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
    }

    /** Drops the calling code from the front of the number when it starts with it. */
    public static String stripLeadingDigits(String number, short countryCode) {
        if (number == null || countryCode <= 0) {
            return number;
        }
        String code = String.valueOf(countryCode);
        if (number.startsWith(code)) {
            return number.substring(code.length());
        }
        return number;
    }

    /** The user's own calling code: the one chosen at activation, else the local country's. */
    private static short ownCountryCode(Context context) {
        String code = SettingDao.getSetting("phoneCode", context);
        if (StringUtil.isEmpty(code)) {
            code = PhoneUtil.getLocalCountry(context).phoneCode;
        }
        try {
            return Short.parseShort(digitsOnly(code));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The whole number of a contact's number as seen from the user's country: the native parser
     * completes it against the user's own calling code (BuildWholeNumber); when it cannot, the
     * calling code is put in front of the digits, and a number dialled with "+" keeps its own.
     * "" when the number has no digits.
     */
    public static String buildWholeNumber(String number, Jucore jucore, Context context) {
        String digits = digitsOnly(number);
        if (StringUtil.isEmpty(digits)) {
            return "";
        }
        short cc = ownCountryCode(context);
        PhoneNumber own = new PhoneNumber();
        own.countryCode = cc;
        own.areacode = 0;
        own.localNumLen = (byte) digits.length();
        own.wholePhoneNum = digits;
        String whole = null;
        try {
            whole = jucore.getPhoneNumberParser().BuildWholeNumber(digits, own, 1);
        } catch (Exception e) {
            Logger.error(TAG, "buildWholeNumber: " + e.toString());
        }
        if (StringUtil.isEmpty(whole)) {
            if (number.trim().startsWith("+") || cc <= 0) {
                whole = digits;
            } else {
                whole = cc + digits;
            }
        }
        return digitsOnly(whole);
    }

    /**
     * The number formatted to a whole number by the native parser (FormatToWholeNumber) for the
     * user's calling code, falling back to libphonenumber's E.164 form without the "+".
     */
    public static String formatWholeNumber(String number, Jucore jucore, Context context) {
        String digits = digitsAndPlus(number);
        if (StringUtil.isEmpty(digitsOnly(digits))) {
            return "";
        }
        short cc = ownCountryCode(context);
        String whole = null;
        try {
            whole = jucore.getPhoneNumberParser().FormatToWholeNumber(cc, digits);
        } catch (Exception e) {
            Logger.error(TAG, "formatWholeNumber: " + e.toString());
        }
        if (StringUtil.isEmpty(digitsOnly(whole))) {
            try {
                Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(digits, countryCodeToIso(cc));
                whole = PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                whole = digits;
            }
        }
        return digitsOnly(whole);
    }

    /**
     * True when both name the same line: the same digits, or numbers that libphonenumber matches
     * with or without the calling code (e.g. "+86 138 1234 5678" and "13812345678").
     */
    public static boolean isSamePhoneNumber(String first, String second, Context context) {
        String a = digitsOnly(first);
        String b = digitsOnly(second);
        if (StringUtil.isEmpty(a) || StringUtil.isEmpty(b)) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(
                digitsAndPlus(first), digitsAndPlus(second));
        return match == PhoneNumberUtil.MatchType.EXACT_MATCH
                || match == PhoneNumberUtil.MatchType.NSN_MATCH
                || match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
    }
}
