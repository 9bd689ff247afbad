/*
 * Holds two white-list flags for one phone number, everyone allowed and specified numbers allowed.
 * Each is read or written as a boolean preference whose key is a fixed prefix followed by the
 * phone number. The context constructor loads both flags at once; the setters change only memory
 * until the save methods are called.
 */
package ws.cysano.im.model.virtual_number.filter;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;

/**
 * default white list setting
 *
 */
public class WhiteListConfig {
	private Context context;
	private String phoneNumber;
	private boolean everyoneAllowed;
	private boolean specifiedAllowed;

	public boolean getEveryoneAllowed() {
		return everyoneAllowed;
	}

	public void setEveryoneAllowed(boolean everyoneAllowed) {
		this.everyoneAllowed = everyoneAllowed;
	}

	public boolean getSpecifiedAllowed() {
		return specifiedAllowed;
	}

	public void setSpecifiedAllowed(boolean userAllowed) {
		this.specifiedAllowed = userAllowed;
	}

	public WhiteListConfig() {
	}

	/**
	 * phoneNumber must be assigned before the loads, since it forms the preference keys; keys
	 * never written read as false.
	 */
	public WhiteListConfig(Context context,String phoneNumber) {
		this.context = context;
		this.phoneNumber=phoneNumber;
		everyoneAllowed = loadEveryoneAllowed( context);
		specifiedAllowed = loadSpecifiedAllowed(context);
	}

	public void saveEveryoneAllowed(boolean allowed, Context context) {
		PreferenceKeys.putBoolean2("pn_white_list_everyone"+phoneNumber, allowed, context);
	}

	public boolean loadEveryoneAllowed(Context context) {
		return PreferenceKeys.getBooleanDefaultFalse("pn_white_list_everyone"+phoneNumber, context);
	}

	public void saveSpecifiedAllowed(boolean allowed, Context context) {
		PreferenceKeys.putBoolean2("pn_white_list_specify_phone_number"+phoneNumber, allowed, context);
	}

	public boolean loadSpecifiedAllowed(Context context) {
		return PreferenceKeys.getBooleanDefaultFalse("pn_white_list_specify_phone_number"+phoneNumber, context);
	}

}
