/*
 * Hashes a byte buffer with the JDK's SHA-1 MessageDigest and returns the 20-byte result either as
 * a hex string built by StringUtil or as concatenated signed decimals; every method returns null
 * when SHA-1 is unavailable.
 */
package ws.cysano.im.model.local_crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ws.cysano.im.util.StringUtil;

public class Sha1Hasher {

    /**
     * Each call creates its own MessageDigest, so instances share no state. A missing algorithm is
     * only printed, and the method then returns null.
     */
    public byte[] digest(byte[] buffer) {
        byte[] result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(buffer);
            result = digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String digestToString(byte[] buffer) {
        byte[] result = digest(buffer);
        String string = null;
        if (result != null)
            string = bytesToString(result);

        return string;
    }

    public String digestToHex(byte[] buffer) {
        byte[] result = digest(buffer);
        String string = null;
        if (result != null)
            string = StringUtil.bytesToHex(result);

        return string;
    }

    /**
     * Each byte is appended as a signed decimal with no separator between bytes, so the bytes {-1,
     * 16} become "-116".
     */
    private String bytesToString(byte[] bytes) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(bytes[i]);
        }
        return sb.toString();
    }
}
