/*
 * Turns a user-entered number into a black-list record owned by the current private number, or
 * returns null when the input is empty or fails the phone-number parser's validation. The country
 * code comes from the parser or, failing that, the device's local country. It is stripped from the
 * input before validation and prefixed again in the stored number. Short codes bypass validation
 * and are stored as entered.
 */
package ws.cysano.im.model.virtual_number.filter;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;

/**
 * create new number
 *
 */
public class VirtualNumberBuilder {

	public BlackWhiteListRecord createVirtualNumber(String newPhoneNumber, String currentPhoneNumber) {

        Context context = AppDataManager.peekInstance().getContext();
        Country localCountry = PhoneUtil.getLocalCountry(context);
        BlackWhiteListRecord result = null;

        if (!StringUtil.isEmpty(newPhoneNumber)) {
            String countryCode;

            Short pnCountryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(newPhoneNumber);
            // A non-positive parser result means no code was found, so the local country's phone
            // code is used; it must be numeric for parseShort to succeed.
            if (pnCountryCode > 0) {
                countryCode = String.valueOf(pnCountryCode);
            } else {
                countryCode = localCountry.phoneCode;
                pnCountryCode = Short.parseShort(countryCode);
            }

            String shortPhoneNumber = newPhoneNumber;
            // The plain prefix is tried before the plus form: with code 86, "8613800000000" and
            // "+8613800000000" both become "13800000000".
            if (newPhoneNumber.startsWith(countryCode)) {
                shortPhoneNumber = newPhoneNumber.substring(countryCode.length());
            } else if (newPhoneNumber.startsWith("+" + countryCode)) {
                shortPhoneNumber = newPhoneNumber.substring(countryCode.length() + 1);
            }

            // Short code allow
            if (PhoneNumberUtils.isShortCode(newPhoneNumber)) {
                // Short codes keep the raw input and a fixed country code of "1".
                result = new BlackWhiteListRecord();
                result.setPhoneNumber(currentPhoneNumber);
                result.setSpecifyCountryCode("1");
                result.setSpecifyPhoneNumber(newPhoneNumber);
                result.setSpecifyName("");
                result.setListType(2);
                result.setStatus(1);
            } else {
                IsValidNumberReturnValue ret =
                        Jucore.getInstance().getPhoneNumberParser().IsValidNumber(pnCountryCode, shortPhoneNumber);
                // Only a non-null result with errCode 0 produces a record; otherwise result stays
                // null.
                if (null != ret && ret.errCode == 0) {
                    // The stored number is code plus national part with no plus, e.g. "86" +
                    // "13800000000".
                    String newNumber = countryCode + shortPhoneNumber;

                    result = new BlackWhiteListRecord();
                    result.setPhoneNumber(currentPhoneNumber);
                    result.setSpecifyCountryCode(countryCode);
                    result.setSpecifyPhoneNumber(newNumber);
                    result.setSpecifyName("");
                    result.setListType(2);
                    result.setStatus(1);
                }
            }
        }

        return result;

	}
}
