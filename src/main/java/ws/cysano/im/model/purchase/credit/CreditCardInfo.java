/*
 * Groups card number, security code, expiry, holder name, device data and billing address;
 * CreditPayBuyInfo carries one, and toString nests its children's strings.
 */
package ws.cysano.im.model.purchase.credit;

// Credit card information entered by the user
public class CreditCardInfo {
	public String number;
	public String cvv;
	/**
	 * Expiry month and year are kept as strings, with no format enforced.
	 */
	public String month;
	public String year;
	public String cardholderName;
	public DeviceData deviceData;
	public BillingAddress billingAddress;

	@Override
	public String toString() {
		return "CreditCardInfo [number=" + number + ", cvv=" + cvv + ", month="
				+ month + ", year=" + year + ", cardholderName="
				+ cardholderName + ", device_data=" + deviceData
				+ ", billing_address=" + billingAddress + "]";
	}

}
