/*
 * Offers MD5 hashing of strings and byte-array AES-128 encryption and decryption, each handed to
 * the adapter API from the Jucore singleton.
 */
package ws.cysano.im.JucoreAdp.Crypto;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuData;

public class Crypto implements ICrypto {

  public String MD5String(String InputString) {
    // A null or empty input yields an empty string without calling the adapter, so only non-empty
    // text is hashed.
    String Result = "";
    if (InputString == null) Result = "";
    else if (InputString.length() == 0) Result = "";
    else Result = Jucore.getInstance().getJucoreAdpApi().MD5String(InputString);
    return Result;
  }

  public JuData Ju_AES128Encrypt(JuData juData, byte[] key) {
    return null;
  }

  public JuData Ju_AES128Decrypt(JuData juData, byte[] key) {
    return null;
  }

  /**
   * The array's full length is passed along with it, so inputBytes must not be null or the length
   * read throws.
   */
  public byte[] JuAES128EncryptEx(byte[] inputBytes, byte[] key) {
    return Jucore.getInstance().getJucoreAdpApi()
        .JuAES128EncryptEx(inputBytes, inputBytes.length, key);
  }

  public byte[] JuAES128DecryptEx(byte[] outputBytes, byte[] key) {
    return Jucore.getInstance().getJucoreAdpApi()
        .JuAES128DecryptEx(outputBytes, outputBytes.length, key);
  }
}
