/*
 * Thin wrapper over Android's Base64 with DEFAULT flags, so encoded output contains line breaks.
 */
package ws.cysano.im.model.purchase.billing;

import android.util.Base64;

public class Base64Util {

	public static byte[] decodeBase64(String base64Encode) {
		return Base64.decode(base64Encode, Base64.DEFAULT);
	}

	public static String encodeBase64(byte[] buf) {
		return Base64.encodeToString(buf, Base64.DEFAULT);
	}
}
