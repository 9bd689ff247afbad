/*
 * Contract for hashing a string with MD5 and for AES-128 encryption or decryption with a key,
 * either of JuData or of raw bytes.
 */
package ws.cysano.im.JucoreAdp.Crypto;

import ws.cysano.im.JucoreAdp.Types.DataStructs.JuData;

public interface ICrypto {

  String MD5String(String InputString);

  JuData Ju_AES128Encrypt(JuData juData, byte[] key);

  JuData Ju_AES128Decrypt(JuData juData, byte[] key);

  byte[] JuAES128EncryptEx(byte[] inputBytes, byte[] key);

  byte[] JuAES128DecryptEx(byte[] outputBytes, byte[] key);
}
