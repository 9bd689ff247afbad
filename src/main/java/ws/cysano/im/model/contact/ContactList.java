/*
 * Keeps an in-memory list of hidden contacts next to a map from contactId to contact, and the add
 * and remove paths here update both so getById stays in step with the list. Loading fills the list
 * from HiddenContactDao2 and then indexes it. addContact writes to the database and mirrors the
 * new entry into the shared private-groups list held by AppDataManager. Number lookups reduce
 * input to digits and retry without the country prefix, and per-contact matching tests MD5 hashes
 * of the number against each field's stored md5Value.
 */
package ws.cysano.im.model.contact;

import android.content.Context;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ContactList extends LinkedList<Contact> {

	/**
	 * Keyed by contactId; getById, getRegionById and the number-matching methods read only this
	 * map, not the list.
	 */
	private HashMap<Long,Contact> contactIndex = new HashMap<Long,Contact>();
	
	/**
	 * Appends to the list without clearing it, then indexes every element; when an id appears
	 * twice, the map keeps the later contact while the list holds both. The result is false
	 * regardless of outcome.
	 */
	public boolean loadContacts(Context context)
	{	
		HiddenContactDao2.loadAllContacts(this, context);
		// build hash index
		for (Contact contact : this)
		{
			contactIndex.put(contact.contactId, contact);
		}
		return false;
	}

	/**
	 * Works like loadContacts but filtered by authority, and returns true.
	 */
	public boolean loadContactsByType(int authority, Context context) {
		HiddenContactDao2.loadContactsByAuthority(authority, this, context);
		// build hash index
		for (Contact contact : this)
		{
			contactIndex.put(contact.contactId, contact);
		}
		return true;
	}
	
	public Contact getById(long id) {
		return contactIndex.get(id);
	}
	
	/**
	 * Returns -1 when the id is not indexed.
	 */
	public int getRegionById(long id) {
		Contact c = contactIndex.get(id);
		return c == null ? -1 : c.regionId;
	}
	
	/**
	 * Marks the contact local, derives sortKey from the joined names, and stamps regionId with the
	 * current user's id before the insert. The generated row id becomes contactId and keys the
	 * hidden details. The list is then re-sorted through Contact.compareTo and the entry is
	 * mirrored into the private-groups list.
	 */
	public long addContact(String firstName, String middleName,
			String lastName, String nickName, Contact contact, ContactDetails details, Context context){
		contact.isLocal = true;
		contact.sortKey = StringConvertUtil.getConvertedText(joinNames(firstName,middleName,lastName));
		contact.regionId = AppDataManager.getInstance(context).getCurrentUserId();
		long id = HiddenContactDao2.insertContact(firstName, middleName,
				lastName, nickName, contact, context);
		contact.contactId = id;
		HiddenContactDao.saveHiddenContact(id, details, context);
		contactIndex.put(contact.contactId, contact);
		super.add(contact);
		Collections.sort(this);
		saveContact(contact);
		return id;
	}
	
	/**
	 * Adds only when the id is not yet indexed, so a second contact with an existing id is
	 * ignored.
	 */
	public void addToIndex(Contact contact) {
		long id = contact.contactId;
		if (contactIndex.get(id) == null) {
			contactIndex.put(id, contact);
			super.add(contact);
		}
	}
	
	/**
	 * Replaces any entry with the same id in the private-groups list. If that list is this same
	 * object, the contact just added is removed and re-appended at the end, after the sort.
	 */
	public void saveContact(Contact contact) {
		ContactList list = AppDataManager.peekInstance().getPrivateGroups();
		if (contact != null) {
			list.removeFromIndex(contact.contactId);
			list.addToIndex(contact);
		}
	}
	
	/**
	 * Joins the names with no separator and skips nulls; "Li", null, "Wei" gives "LiWei".
	 */
	private String joinNames(String firstName, String middleName, String lastName){
		StringBuffer sb =new StringBuffer();
		if(firstName != null) sb.append(firstName);
		if(middleName != null) sb.append(middleName);
		if(lastName != null) sb.append(lastName);
		return sb.toString();
	}
	
	/**
	 * Deletes the photo, drops the entry from this list, deletes the database row, then drops it
	 * from the private-groups list. The id goes through Integer.valueOf on its decimal string,
	 * which throws NumberFormatException for ids beyond int range.
	 */
	public boolean removeContact(Contact c, Context context)
	{	
		getById(c.contactId);
		c.deletePhoto(context);
		removeFromIndex(c.contactId);
		HiddenContactDao2.deleteContactById(Integer.valueOf(""+c.contactId), context);
		removeRecord(c.contactId);		
		return true;
	}
	
	/**
	 * Returns true whether or not the id was indexed.
	 */
	public boolean removeFromIndex(long id) {
		Contact contact = getById(id);
		contactIndex.remove(id);
		super.remove(contact);
		return true;
	}
	
	public boolean removeRecord(long id) {
		ContactList list = AppDataManager.peekInstance().getPrivateGroups();
		list.removeFromIndex(id);
		return true;
	}
	
	/**
	 * Hands back HiddenContactDao's map from hidden-contact id to its number fields.
	 */
	public static Map<Long, List<ContactField>> loadNumbersMap(Context context){
		return HiddenContactDao.loadDetailsByHcId(context);
	}
	
	public Contact findByNumber(String number, Context context){
		// The id found in the database is only returned as a contact when it is also present in
		// this list's index. On a miss, the country code reported by the phone-number parser is
		// stripped from the front and the lookup repeats once.
		if ( StringUtil.isEmpty(number) || context == null)
			return null;

		Contact result = null;
		number = PhoneNumbers.digitsOnly(number);
		if ( StringUtil.isEmpty(number) )
			return null;
		long id = HiddenContactDao2.getContactIdByPhoneNumber(number, context);
		result = getById(id);

		if (result == null) {
			// 去前缀再查询
			number = PhoneNumbers.stripLeadingDigits(number,
					Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number));
			id = HiddenContactDao2.getContactIdByPhoneNumber(number, context);
			result = getById(id);
		}

		if (result == null) {
			Logger.debug("截取后", "contact为空,没有查询到");
		}

		return result;
	}
	
	public String findNumberForContact(long id, String phoneNumber) {
		
		// Hashes the number both as given and with its country prefix stripped, then returns the
		// stored value of the first field whose md5Value contains either hash. Fields with a null
		// md5Value are skipped. An empty input, an unknown contact, a contact without numbers, or
		// no match all give "".
		if ( StringUtil.isEmpty(phoneNumber))
			return "";
		
		phoneNumber = PhoneNumbers.digitsOnly(phoneNumber);

		Contact contact = contactIndex.get(id);		
		if (contact == null || contact.numbers == null || contact.numbers.isEmpty())
			return "";
		
		Md5Hasher hasher = new Md5Hasher();
		String hash1 = hasher.md5ToString(phoneNumber.getBytes());
		// 去前缀再查询
		String strippedNumber = PhoneNumbers.stripLeadingDigits(phoneNumber,
				Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber));
		String hash2 = hasher.md5ToString(strippedNumber.getBytes());
		
		String hash = null;
		
		for (ContactField number : contact.numbers) {
			if (number == null || number.md5Value == null){
			    continue;
			}

			hash = number.md5Value;
			if ( hash.contains(hash1)
					|| hash.contains(hash2)){
				return number.value;
			}
				
		}

		return "";
	}
	
	/***
	 * get label for a number of a contact
	 * @param id
	 * @param phoneNumber
	 * @param context
	 * @return
	 */
	public String getLabelForNumber(long id, String phoneNumber, Context context){
		
		// Uses the same hash matching as findNumberForContact, but returns the localized label for
		// the matched field's type instead of its value.
		if ( StringUtil.isEmpty(phoneNumber))
		    return "";
		
		phoneNumber = PhoneNumbers.digitsOnly(phoneNumber);

		Contact contact = contactIndex.get(id);		
		if (contact == null || contact.numbers == null || contact.numbers.isEmpty())
		    return "";
		
		Md5Hasher hasher = new Md5Hasher();
		String hash1 = hasher.md5ToString(phoneNumber.getBytes());
		// 去前缀再查询
		String strippedNumber = PhoneNumbers.stripLeadingDigits(phoneNumber,
				Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber));
		String hash2 = hasher.md5ToString(strippedNumber.getBytes());
		String hash = null;
		for (ContactField number : contact.numbers) {
			if (number == null || number.md5Value == null){
			    continue;
			}
			hash = number.md5Value;
			if ( hash.contains(hash1)
					|| hash.contains(hash2)){
				return getNumberTypeLabel(number.type, context);
			}
		}
		return "";
	}
	
	/**
	 * Maps Android Phone.TYPE constants to localized strings; unlisted types, TYPE_CUSTOM among
	 * them, get the mobile label.
	 */
	public String getNumberTypeLabel(int type, Context context){
		String label = "";
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			label = context.getResources().getString(
					R.string.number_tip_familyphone);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			label = context.getResources().getString(
					R.string.number_tip_mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			label = context.getResources().getString(
					R.string.number_tip_workphone);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			label = context.getResources().getString(R.string.number_tip_workfax);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			label = context.getResources().getString(R.string.number_tip_familyfax);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			label = context.getResources().getString(R.string.number_tip_pager);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			label = context.getResources().getString(R.string.number_tip_otherphone);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			label = context.getResources().getString(R.string.number_tip_callback);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			label = context.getResources().getString(R.string.number_tip_carphone);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			label = context.getResources().getString(R.string.number_tip_companymain);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			label = context.getResources().getString(R.string.number_tip_radio);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			label = context.getResources().getString(R.string.number_tip_assistant);
			break;
		default:
			label = context.getResources().getString(R.string.number_tip_mobile);
			break;
		}
		return label;
	}
	

	
	/**
	 * Deletes hidden details for every indexed id, then the contacts with this authority; the
	 * in-memory list is cleared only when that authority delete reports success. The result is
	 * false in every case.
	 */
	public boolean clearAll(int authority, Context context)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Long id : contactIndex.keySet()) {
			ids.add(id);
		}
		HiddenContactDao.deleteHiddenContacts(ids, context);
		if(HiddenContactDao2.deleteContactsByAuthority(authority, context)) {
			clear();
		}
		return false;
	}

	/**
	 * Also empties the index, so getById returns null for every earlier id afterwards.
	 */
	@Override
	public void clear() {
		if(contactIndex != null && !contactIndex.isEmpty()) {
			contactIndex.clear();
		}
		super.clear();
	}	
}
