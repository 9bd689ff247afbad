package ws.cysano.im.model.contact;

import java.io.Serializable;

/**
 * One detail of a contact: a phone number, e-mail, IM name, address, event or note. kind is the
 * detail kind of the system contacts (0 phone, 1 e-mail, 2 IM, 3 address, 4 note, 5 event) and
 * type the label within it. In the hidden contact store type holds the kind and subType the
 * label. md5Value holds the phone number hashes used to match numbers.
 */
public class ContactField implements Serializable {
	public long id;
	public long hiddenContactId;
	public int kind;
	public int type;
	public int subType;
	public String value;
	public int label;
	public String md5Value;

	public ContactField() {
	}

	public ContactField(int type, int subType, String value) {
		this.type = type;
		this.subType = subType;
		this.value = value;
	}
}
