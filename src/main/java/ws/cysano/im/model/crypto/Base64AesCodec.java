/*
 * Adapts AesCipher for text transport. A string key becomes a fixed 16-byte AES key, and
 * ciphertext travels as URL-safe Base64 without line breaks. Failures give an empty string or null
 * instead of throwing. decryptFromBase64 reverses encryptToBase64 when both get the same key.
 */
package ws.cysano.im.model.crypto;

import android.util.Base64;

import ws.cysano.im.util.StringUtil;

public class Base64AesCodec {

    public String encryptToBase64(String key, byte[] data) {
        String result = "";
        if (StringUtil.isEmpty(key)) {
            return result;
        }

        if (data == null || data.length == 0) {
            return result;
        }

        // key is the first 16 bytes of the string, zero-padded
        byte[] keyByte = new byte[16];
        // getBytes uses the platform default charset. Key "secret" fills bytes 0 to 5 and leaves 6
        // to 15 as new byte[16] set them, while a 20-character ASCII key loses its last 4
        // characters.
        byte[] keybytes = key.getBytes();

        for (int i = 0, j = Math.min(16, keybytes.length); i < j; i++) {
            keyByte[i] = keybytes[i];
        }

        AesCipher aesCipher = new AesCipher();
        byte[] resultData = aesCipher.encrypt(data, keyByte);
        if (resultData != null) {
            // URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
            // breaks. decryptFromBase64 must decode with the same flags.
            result = Base64.encodeToString(
                    resultData,
                    Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return result;
    }

    public byte[] decryptFromBase64(String key, String data) {
        byte[] result = null;
        if (StringUtil.isEmpty(key)) {
            return result;
        }

        if (StringUtil.isEmpty(data)) {
            return result;
        }

        // key is the first 16 bytes of the string, zero-padded
        byte[] keyByte = new byte[16];
        byte[] keybytes = key.getBytes();

        for (int i = 0, j = Math.min(16, keybytes.length); i < j; i++) {
            keyByte[i] = keybytes[i];
        }

        AesCipher aesCipher = new AesCipher();
        // Android's Base64.decode throws IllegalArgumentException on malformed text, and nothing
        // here catches it.
        byte[] dataByte = Base64.decode(data, Base64.URL_SAFE
                | Base64.NO_WRAP);

        if (dataByte != null) {
            result = aesCipher.decrypt(dataByte, keyByte);
        }
        return result;
    }

}
