/*
 * Serializable holder for one backed-up contact field: number type and label, email, note and
 * postal-address parts.
 */
package ws.cysano.im.model.contact;

import java.io.Serializable;

public class ContactBackup implements Serializable{
	public int type;
	public String number;
	public String label;
	public String address;
	public String email;
	public String extra;
	public String note;
	// parts of a postal address
	public String country;
	public String region;
	public String city;
	public String street;
	public String postcode;
}
