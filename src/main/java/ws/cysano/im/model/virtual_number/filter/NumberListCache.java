/*
 * Holds one process-wide instance that keeps, per owning phone number, an in-memory white list and
 * black list of records plus that number's white-list settings. Records are added through
 * addNumber and read through getNumbers. refreshFilter then writes both lists to the database
 * table and, for the white list, the settings to preferences. ensureLists runs before each list
 * access in addNumber, getNumbers and refreshFilter, so those calls never meet a missing list.
 */
package ws.cysano.im.model.virtual_number.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.database3.PrivateWhiteBlackListTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;

/**
 * number list cache
 *
 */
public class NumberListCache {

	/**
	 * The outer key is the owner's phone number; the inner map keys are 1 (white) and 2 (black).
	 */
	private  HashMap<String, HashMap<Integer, ArrayList<BlackWhiteListRecord>>> listsByPhone = new HashMap<String, HashMap<Integer, ArrayList<BlackWhiteListRecord>>>();
	private HashMap<String,WhiteListConfig> settingsByPhone = new HashMap<String,WhiteListConfig>();
	private static NumberListCache instance;

	private NumberListCache() {
	}

	/**
	 * Only creation is synchronized; the maps themselves are not, so concurrent callers must
	 * coordinate.
	 */
	public static synchronized NumberListCache getInstance() {
		if (instance == null) {
			instance = new NumberListCache();
		}
		return instance;
	}

	/**
	 * Returns the live map, so callers' changes affect the cache directly.
	 */
	public HashMap<String,WhiteListConfig> getSettingsMap() {
		return settingsByPhone;
	}

	public void putSettings(String phoneNumber, WhiteListConfig config) {
		settingsByPhone.put(phoneNumber, config);
	}

	// list type 1 is the white list, 2 the black list
	private void ensureLists(String phoneNumber) {
		if (!listsByPhone.containsKey(phoneNumber)) {
			listsByPhone.put(phoneNumber, new HashMap<Integer, ArrayList<BlackWhiteListRecord>>());
		}
		if (!listsByPhone.get(phoneNumber).containsKey(1)) {
			listsByPhone.get(phoneNumber).put(1, new ArrayList<BlackWhiteListRecord>());
		}
		if (!listsByPhone.get(phoneNumber).containsKey(2)) {
			listsByPhone.get(phoneNumber).put(2, new ArrayList<BlackWhiteListRecord>());
		}
	}

	/**
	 * Records are filed under their owner's number; a type other than 1 or 2 is dropped, although
	 * the empty lists are still created.
	 */
	public void addNumber(int type, BlackWhiteListRecord record) {
		if (record != null) {
			String phoneNumber = record.getPhoneNumber();
			ensureLists(phoneNumber);
			if (1 == type) {
				listsByPhone.get(phoneNumber).get(1).add(record);
			} else if (2 == type) {
				listsByPhone.get(phoneNumber).get(2).add(record);
			}
		}
	}

	/**
	 * Any type other than 1 returns the black list; the returned list is the cached object itself,
	 * not a copy.
	 */
	public ArrayList<BlackWhiteListRecord> getNumbers(int type, String phoneNumber) {
		ensureLists(phoneNumber);
		if (1 == type) {
			return listsByPhone.get(phoneNumber).get(1);
		} else {
			return listsByPhone.get(phoneNumber).get(2);
		}
	}

	public void refreshFilter(String phoneNumber, int type) {
		ensureLists(phoneNumber);

		if (1 == type) {

			if(settingsByPhone.containsKey(phoneNumber)) {
				Context context = AppDataManager.peekInstance().getContext();

				WhiteListConfig s = settingsByPhone.get(phoneNumber);

				// The cached flags are written back to preferences only when the white list is
				// refreshed and a setting exists for the number.
				s.saveEveryoneAllowed(s.getEveryoneAllowed(), context);
				s.saveSpecifiedAllowed(s.getSpecifiedAllowed(), context);
			}

		}

		// Both lists are saved whatever the type, so a black-list refresh also rewrites the white
		// list.
		PrivateWhiteBlackListTable
				.saveWhiteBlackList(listsByPhone.get(phoneNumber).get(1));

		PrivateWhiteBlackListTable
				.saveWhiteBlackList(listsByPhone.get(phoneNumber).get(2));
	}

	public void clearNumbers(String phoneNumber) {
		if(listsByPhone.containsKey(phoneNumber)) {
			// Clearing the inner map drops both lists; the next access recreates them empty, and
			// lists handed out earlier no longer belong to the cache.
			listsByPhone.get(phoneNumber).clear();
		}
		if(settingsByPhone.containsKey(phoneNumber)) {
			settingsByPhone.remove(phoneNumber);
		}
	}

}
