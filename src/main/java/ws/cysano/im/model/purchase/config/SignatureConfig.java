/*
 * Holds the signing key that PurchaseVerifier reads; it is public and non-final, so callers can
 * reassign it.
 */
package ws.cysano.im.model.purchase.config;

public class SignatureConfig {
	public static String signKey = "";
}
