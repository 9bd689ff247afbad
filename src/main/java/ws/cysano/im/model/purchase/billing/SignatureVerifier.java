/*
 * Checks a Base64-encoded SHA-1 RSA signature over the UTF-8 bytes of a string, using a Base64
 * X.509 public key.
 */
package ws.cysano.im.model.purchase.billing;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import ws.cysano.im.util.Logger;

public class SignatureVerifier {

	public static boolean verifySignature(String signedData, String signature, String base64EncodedPublicKey) {
		// Despite its name this holds the verify result, which is true when the signature matches.
		boolean verFailed = false;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] keyBytes = Base64Util.decodeBase64(base64EncodedPublicKey);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			PublicKey key = keyFactory.generatePublic(x509KeySpec);
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("utf-8"));
			verFailed = sig.verify(Base64Util.decodeBase64(signature));
		} catch (Exception e) {
			// Any failure, such as a malformed key or a null signedData, is logged and reported as
			// false, the same as a mismatch.
			Logger.error("doCheck failed!", e.getMessage());
			return false;
		}	
		return verFailed;
	}	
}
