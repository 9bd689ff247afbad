/*
 * RSA helpers that turn a Base64 X.509 public key into a key object and run PKCS#1 v1.5 RSA over
 * data of any length. The data is cut into fixed-size chunks, each chunk goes through its own
 * doFinal, and the outputs are joined. The decrypt and encrypt loops have the same shape and
 * differ only in cipher mode and chunk size. sign just hands its arguments to the encrypt path,
 * and Base64 decoding comes from the parent class.
 */
package ws.cysano.im.model.purchase.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Base64Encoder extends Base64Util {

	/**
	 * decrypt with public key
	 *
	 */
	public static byte[] decryptWithPublicKey(byte[] data, String publicKey) throws IOException,
	InvalidKeyException, NoSuchAlgorithmException,
	InvalidKeySpecException, BadPaddingException,
	IllegalBlockSizeException, NoSuchPaddingException {
		// decode public key
		byte[] keyBytes = decodeBase64(publicKey);
		// The key text must decode to DER SubjectPublicKeyInfo bytes; otherwise generatePublic
		// throws InvalidKeySpecException, which goes to the caller.
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
		// decrypt data in blocks
		Cipher cipher =  Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicK);
		int keyLen = data.length;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// 128 bytes is one ciphertext block of a 1024-bit RSA key, so output of the encrypt method
		// splits back into whole blocks; a different key size breaks this split.
		int blockSize = 128;
		int offSet = 0;
		byte[] encryptedData = null;
		int i = 0;
		// divide data into blocks
		while(keyLen - offSet > 0) {
			if(keyLen - offSet > blockSize){
				encryptedData = cipher.doFinal(data, offSet, blockSize);
			} else {
				encryptedData = cipher.doFinal(data, offSet, keyLen - offSet);
			}
			bout.write(encryptedData, 0, encryptedData.length);
			i++;
			// The offset is recomputed from the block count rather than added to: after blocks 0
			// and 1 it is 2 * 128 = 256.
			offSet = i * blockSize;
		}
		byte[] byteArray = bout.toByteArray();
		bout.close();
		return byteArray;
	}

	/**
	 * encrypted by public key
	 *
	 */
	public static byte[] encryptWithPublicKey(byte[] data, String publicKey) throws IOException,
	InvalidKeyException, NoSuchAlgorithmException,
	InvalidKeySpecException, BadPaddingException,
	IllegalBlockSizeException, NoSuchPaddingException {
		// decode public key
		byte[] keyBytes = decodeBase64(publicKey);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
		// encrypt data in blocks
		Cipher cipher =  Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicK);
		int keyLen = data.length;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// 117 is 128 minus the 11 bytes PKCS#1 v1.5 padding needs, the most plaintext a 1024-bit
		// key takes per block. Example: 300 bytes go in as 117, 117 and 66, giving three 128-byte
		// ciphertext blocks, 384 bytes in all.
		int blockSize = 117;
		int offSet = 0;
		byte[] encryptedData = null;
		int i = 0;
		// blocks
		while(keyLen - offSet > 0) {
			if(keyLen - offSet > blockSize){
				encryptedData = cipher.doFinal(data, offSet, blockSize);
			} else {
				encryptedData = cipher.doFinal(data, offSet, keyLen - offSet);
			}
			bout.write(encryptedData, 0, encryptedData.length);
			i++;
			offSet = i * blockSize;
		}
		byte[] byteArray = bout.toByteArray();
		bout.close();
		return byteArray;
	}

	/**
	 * The request sealed with the server's public key, as the vault's card form seals it
	 */
	public static byte[] sign(byte[] data, String publicKey) throws IOException,
	InvalidKeyException, NoSuchAlgorithmException,
	InvalidKeySpecException, BadPaddingException,
	IllegalBlockSizeException, NoSuchPaddingException {
		// The result is the same chunked RSA encryption with no hashing step, so it is undone by
		// decrypting with the matching private key, not by Signature verification.
		return encryptWithPublicKey(data, publicKey);
	}

}
