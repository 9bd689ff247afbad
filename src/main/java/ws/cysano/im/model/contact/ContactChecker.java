/*
 * Reports whether a number belongs to any contact. It checks the hidden-contact store, then the
 * system contacts, then the system contacts again with the country code stripped, and returns
 * false only when all three lookups miss.
 */
package ws.cysano.im.model.contact;

import android.content.Context;

import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;

public class ContactChecker {
	public static boolean hasContact(String number){
		boolean hasCon = true;
		Context context = AppDataManager.peekInstance().getContext();

		Contact contact = HiddenContactDao2.getContactByPhoneNumber("" + number,
				context);
		if (contact == null) {
			contact = SystemContactsAccess.getContactByPhoneNumber(context, ""
					+ number);
			if (contact == null) {
				String num = PhoneNumberUtils
						.stripCountryCode(number + "");
				contact = SystemContactsAccess
						.getContactByPhoneNumber(context, num);
			}
		}
		if(contact==null){
			hasCon = false;
		}
		return hasCon;
	}
}
