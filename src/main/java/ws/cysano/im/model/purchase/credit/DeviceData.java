/*
 * Pairs a fraud merchant id with a device session id; CreditCardInfo holds one.
 */
package ws.cysano.im.model.purchase.credit;

public class DeviceData {
	public String fraudMerchantId;
	public String deviceSessionId;

	@Override
	public String toString() {
		return "DeviceData [fraud_merchant_id=" + fraudMerchantId
				+ ", device_session_id=" + deviceSessionId + "]";
	}
}
