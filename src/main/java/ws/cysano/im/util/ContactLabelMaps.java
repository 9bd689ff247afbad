package ws.cysano.im.util;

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

/**
 * Builds the label and key tables for contact fields. Labels are read from resources on every
 * call, so they follow the current locale.
 */
public class ContactLabelMaps {
    /**
     * these map relate the key with resource
     */
    public static Map<Integer, BidirectionalMap> getContactTypeLabels(Context context) {
        Map<Integer, BidirectionalMap> map = new HashMap<Integer, BidirectionalMap>();
        Resources resources = context.getResources();
        int type = 0;
        //phone
        {
            BidirectionalMap phoneTypes = new BidirectionalMap();
            phoneTypes.title = resources.getString(R.string.add_contact_phone);
            phoneTypes.add(Phone.TYPE_MOBILE, resources.getString(R.string.number_tip_mobile));
            phoneTypes.add(Phone.TYPE_HOME,resources.getString(R.string.number_tip_familyphone));
            phoneTypes.add(Phone.TYPE_WORK,resources.getString(R.string.number_tip_workphone));
            phoneTypes.add(Phone.TYPE_FAX_WORK,resources.getString(R.string.number_tip_workfax));
            phoneTypes.add(Phone.TYPE_FAX_HOME,resources.getString(R.string.number_tip_familyfax));
            phoneTypes.add(Phone.TYPE_CAR,resources.getString(R.string.number_tip_carphone));
            phoneTypes.add(Phone.TYPE_ASSISTANT,resources.getString(R.string.number_tip_assistant));
            phoneTypes.add(Phone.TYPE_CALLBACK,resources.getString(R.string.number_tip_callback));
            phoneTypes.add(Phone.TYPE_COMPANY_MAIN,resources.getString(R.string.number_tip_companymain));
            phoneTypes.add(Phone.TYPE_PAGER,resources.getString(R.string.number_tip_pager));
            phoneTypes.add(Phone.TYPE_RADIO,resources.getString(R.string.number_tip_radio));
            // 7 and 8 get the same label string, so a lookup from that label back to a key cannot
            // return both.
            phoneTypes.add(Phone.TYPE_OTHER,resources.getString(R.string.number_tip_otherphone));
            phoneTypes.add(8,resources.getString(R.string.number_tip_otherphone));
            map.put(type, phoneTypes);
        }
        //email
        type = 1;
        {
            BidirectionalMap emailTypes = new BidirectionalMap();
            emailTypes.title = resources.getString(R.string.add_contact_email);
            emailTypes.add(Email.TYPE_MOBILE, resources.getString(R.string.email_tip_email));
            emailTypes.add(Email.TYPE_HOME, resources.getString(R.string.email_tip_familyemail));
            emailTypes.add(Email.TYPE_WORK, resources.getString(R.string.email_tip_workemail));
            emailTypes.add(Email.TYPE_CUSTOM, resources.getString(R.string.email_tip_ordinaryemail));
            emailTypes.add(Email.TYPE_OTHER, resources.getString(R.string.email_tip_otheremail));
            map.put(type, emailTypes);
        }
        //address
        type = 3;
        {
            BidirectionalMap addressTypes = new BidirectionalMap();
            addressTypes.title = resources.getString(R.string.add_contact_address);
            addressTypes.add(StructuredPostal.TYPE_HOME, resources.getString(R.string.address_tip_familyaddress));
            addressTypes.add(StructuredPostal.TYPE_WORK, resources.getString(R.string.address_tip_workaddress));
            addressTypes.add(StructuredPostal.TYPE_OTHER, resources.getString(R.string.address_tip_otheraddress));
            map.put(type, addressTypes);
        }
        //im
        type = 2;
        {
            BidirectionalMap im = new BidirectionalMap();
            im.title = resources.getString(R.string.add_contact_im);
            im.add(Im.PROTOCOL_QQ, resources.getString(R.string.im_tip_qq));
            im.add(Im.PROTOCOL_MSN, resources.getString(R.string.im_tip_msn));
            im.add(Im.PROTOCOL_SKYPE, resources.getString(R.string.im_tip_skype));
            im.add(Im.PROTOCOL_GOOGLE_TALK, resources.getString(R.string.im_tip_gtalk));
            im.add(Im.PROTOCOL_JABBER, resources.getString(R.string.im_tip_jabber));
            im.add(Im.PROTOCOL_AIM, resources.getString(R.string.im_tip_aim));
            im.add(Im.PROTOCOL_NETMEETING, resources.getString(R.string.im_tip_netmeeting));
            im.add(Im.PROTOCOL_ICQ, resources.getString(R.string.im_tip_icq));
            im.add(Im.PROTOCOL_YAHOO, resources.getString(R.string.im_tip_yahoo));
            im.add(Im.PROTOCOL_CUSTOM, resources.getString(R.string.im_tip_custom));
            map.put(type, im);
        }
        //event
        type = 5;
        {
            BidirectionalMap event = new BidirectionalMap();
            event.title = resources.getString(R.string.add_contact_day_add);
            event.add(Event.TYPE_BIRTHDAY, resources.getString(R.string.event_tip_birthday));
            event.add(Event.TYPE_ANNIVERSARY, resources.getString(R.string.event_tip_aniversary));
            map.put(type, event);
        }

        return map;
    }

    /**
     * these map is from key to key value
     */
    public static Map<Integer, BidirectionalMap> getContactTypeKeys(Context context) {
        Map<Integer, BidirectionalMap> map = new HashMap<Integer, BidirectionalMap>();
        Resources resources = context.getResources();

        int type = 0;
        //common
        {
            BidirectionalMap common = new BidirectionalMap();
            // -1 is the name field, kept outside the 0 to 6 data codes used as outer keys in
            // getContactTypeLabels.
            common.add(-1, "name");
            common.add(0, "phonenumber");
            common.add(1, "email");
            common.add(2, "im");
            common.add(3, "address");
            common.add(4, "note");
            common.add(5, "event");
            common.add(6, "photo");
            map.put(type, common);
        }

        type = 1;
        //phonenumber
        {
            // Covers fewer phone types than the label table. Car, assistant, callback, radio and
            // 10 have a label but no string key here.
            BidirectionalMap phonenumber = new BidirectionalMap();
            phonenumber.add(Phone.TYPE_MOBILE, "mobile");
            phonenumber.add(Phone.TYPE_HOME,  "home");
            phonenumber.add(Phone.TYPE_WORK,  "work");
            phonenumber.add(Phone.TYPE_FAX_WORK,  "fax");
            phonenumber.add(Phone.TYPE_PAGER,  "pager");
            phonenumber.add(Phone.TYPE_FAX_HOME,  "fax_home");
            phonenumber.add(Phone.TYPE_OTHER,  "other");
            phonenumber.add(8,  "iPhone");
            map.put(type, phonenumber);
        }

        return map;
    }
}
