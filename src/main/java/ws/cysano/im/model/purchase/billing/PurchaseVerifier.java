/*
 * Checks a purchase sign against the user id, product ids and track code, using the configured
 * signing key.
 */
package ws.cysano.im.model.purchase.billing;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.model.purchase.config.SignatureConfig;

public class PurchaseVerifier {

	public static boolean verifyPurchase(long userId, String productIds, String trackCode, String sign) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", String.valueOf(userId));
		map.put("productIds", productIds);
		map.put("TrackCode", trackCode);
		// Keys sort case-sensitively, so the string reads TrackCode="t"&productIds="p"&userId="7";
		// a null productIds or trackCode becomes empty quotes.
		return SignatureVerifier.verifySignature(ParamUtil.toSortedParams(map), sign, SignatureConfig.signKey);
	}
}
