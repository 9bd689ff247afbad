/*
 * One system contact: a local id, two phone-number vectors created empty at construction, a
 * display name, a user id, and a package-private update type.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class SystemContactElement {
	// index in contact databse, unique
	public int localId;
	public Vector<String> aPhoneNumbers = new Vector<String>();
	
	public Vector<String> aPhoneAESNumbers = new Vector<String>();
	
	public String displayName;
	
	public long userID;
	
	int enum_contact_update_elmentType;
}
