/*
 * Builds, on each call, a map from a section number to a BidirectionalMap that pairs Android
 * contact type constants with label text and carries a localized section title. The keys are 0 for
 * phone, 1 for email, 2 for instant messaging, 3 for postal address and 5 for events, and no entry
 * uses 4.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.privatecall.R;

public class ContactLabels {
	
	public static Map<Integer, BidirectionalMap> getContactLabels(Context context) {
		// A new HashMap is built per call, so a caller that changes it does not affect later
		// calls.
		Map<Integer, BidirectionalMap> map = new HashMap<Integer, BidirectionalMap>();
		
		Resources res = context.getResources();
		
		BidirectionalMap phoneMap = new BidirectionalMap();
		phoneMap.title = res.getString(R.string.add_contact_phone);
		// Phone, email and address labels are fixed English strings, and several types share one
		// label such as "other" or "work".
		phoneMap.add(Phone.TYPE_MOBILE, "mobile");
        phoneMap.add(Phone.TYPE_HOME, "home");
        phoneMap.add(Phone.TYPE_WORK, "work");
        phoneMap.add(Phone.TYPE_FAX_WORK, "work fax");
        phoneMap.add(Phone.TYPE_FAX_HOME, "home fax");
        phoneMap.add(Phone.TYPE_CAR, "other");
        phoneMap.add(Phone.TYPE_ASSISTANT, "other");
        phoneMap.add(Phone.TYPE_CALLBACK, "other");
        phoneMap.add(Phone.TYPE_COMPANY_MAIN, "work");
        phoneMap.add(Phone.TYPE_PAGER, "pager");
        phoneMap.add(Phone.TYPE_RADIO, "other");
        phoneMap.add(Phone.TYPE_OTHER, "other");
        phoneMap.add(Phone.TYPE_CALLBACK, "other");
        
        map.put(0, phoneMap);
		
		BidirectionalMap emailMap = new BidirectionalMap();
		emailMap.title = res.getString(R.string.add_contact_email);
		emailMap.add(Email.TYPE_MOBILE, "other");
		emailMap.add(Email.TYPE_HOME, "home");
		emailMap.add(Email.TYPE_WORK, "work");
		emailMap.add(Email.TYPE_CUSTOM, "home");
		emailMap.add(Email.TYPE_OTHER, "other");
		map.put(1, emailMap);
		
		BidirectionalMap addressMap = new BidirectionalMap();
		addressMap.title = res.getString(R.string.add_contact_address);
		addressMap.add(StructuredPostal.TYPE_HOME, "home");
		addressMap.add(StructuredPostal.TYPE_WORK, "work");
		addressMap.add(StructuredPostal.TYPE_OTHER, "other");
		map.put(3, addressMap);
		
		BidirectionalMap imPostal = new BidirectionalMap();
		imPostal.title = res.getString(R.string.add_contact_im);
		// IM and event labels come from string resources, so unlike the labels above they follow
		// the device language.
		imPostal.add(Im.PROTOCOL_QQ, res.getString(R.string.im_tip_qq));
		imPostal.add(Im.PROTOCOL_MSN, res.getString(R.string.im_tip_msn));
		imPostal.add(Im.PROTOCOL_SKYPE, res.getString(R.string.im_tip_skype));
		imPostal.add(Im.PROTOCOL_GOOGLE_TALK, res.getString(R.string.im_tip_gtalk));
		imPostal.add(Im.PROTOCOL_JABBER, res.getString(R.string.im_tip_jabber));
		imPostal.add(Im.PROTOCOL_AIM, res.getString(R.string.im_tip_aim));
		imPostal.add(Im.PROTOCOL_NETMEETING, res.getString(R.string.im_tip_netmeeting));
		imPostal.add(Im.PROTOCOL_ICQ, res.getString(R.string.im_tip_icq));
		imPostal.add(Im.PROTOCOL_YAHOO, res.getString(R.string.im_tip_yahoo));
		imPostal.add(Im.PROTOCOL_CUSTOM, res.getString(R.string.im_tip_custom));
		// The IM map goes under key 2, although it is built after the address map, which uses key
		// 3.
		map.put(2, imPostal);
		
		BidirectionalMap anividaryPostal = new BidirectionalMap();
		anividaryPostal.title = res.getString(R.string.add_contact_day_add);
		anividaryPostal.add(Event.TYPE_BIRTHDAY,res.getString(R.string.event_tip_birthday));
		anividaryPostal.add(Event.TYPE_ANNIVERSARY,res.getString(R.string.event_tip_aniversary));
		// Only birthday and anniversary get labels here, so other Event types have no entry in
		// this map.
		map.put(5, anividaryPostal);
		
		return map;
	}
	
}
