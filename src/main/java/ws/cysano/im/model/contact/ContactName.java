package ws.cysano.im.model.contact;

import java.io.Serializable;

/**
 * The structured name of a contact; value is the whole name as shown.
 */
public class ContactName implements Serializable {
	public String value;
	public String prefix;
	public String givenName;
	public String middleName;
	public String familyName;
	public String suffix;
}
