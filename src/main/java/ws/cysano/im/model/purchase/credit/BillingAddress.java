/*
 * Plain mutable holder for a card's billing address, nested inside CreditCardInfo; toString lists
 * every field by name.
 */
package ws.cysano.im.model.purchase.credit;

public class BillingAddress {
	/**
	 * All fields are public, start out null and are not validated here.
	 */
	public String firstName;
	public String lastName;
	public String streetAddress;
	public String locality;
	public String region;
	public String countryCodeAlpha2;
	public String postalCode;

	@Override
	public String toString() {
		return "BillingAddress [firstName=" + firstName + ", lastName="
				+ lastName + ", streetAddress=" + streetAddress + ", locality="
				+ locality + ", region=" + region + ", countryCodeAlpha2="
				+ countryCodeAlpha2 + ", postalCode=" + postalCode + "]";
	}

}
