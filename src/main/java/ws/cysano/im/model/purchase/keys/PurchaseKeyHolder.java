package ws.cysano.im.model.purchase.keys;

public class PurchaseKeyHolder {
	/**
	 * The second key the client core hands over in SetSecInfo (after SignatureConfig.signKey);
	 * replaced on every call.
	 */
	public static String key = "";
}
