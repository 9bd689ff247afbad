/*
 * Provides MD5 helpers for byte arrays and files, all built on MessageDigest. md5Bytes is the base
 * that md5ToString and md5Hex format, as decimal text or as hex through StringUtil. Each method
 * returns null when MD5 is unavailable instead of throwing.
 */
package ws.cysano.im.model.local_crypto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ws.cysano.im.util.StringUtil;

public class Md5Hasher {
    /**
     * Concatenates each signed byte in decimal with no separator, so {-1, 16} gives "-116"; the
     * result is neither hex nor fixed-length.
     */
    public String md5ToString(byte[] input) {
        byte[] result = this.md5Bytes(input);
        return result != null ? this.bytesToString(result) : null;
    }

    public String md5Hex(byte[] input) {
        byte[] result = this.md5Bytes(input);
        return result != null ? StringUtil.bytesToHex(result) : null;
    }

    /**
     * Returns the hex digest of the file's contents, or null if the file cannot be opened or
     * reading throws.
     */
    public String fileMd5(String inputFile) {
        int bufferSize = 1024;
        FileInputStream fis;
        try {
            fis = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[bufferSize];
            int read = 0;
            do {
                read = fis.read(buffer);
                // read returns -1 at end of stream
                if (read > 0) {
                    messageDigest.update(buffer, 0, read);
                }
            } while (read >= bufferSize);
            fis.close();
            byte[] resultByteArray = messageDigest.digest();
            if (resultByteArray != null) {
                md5 = StringUtil.bytesToHex(resultByteArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public byte[] md5Bytes(byte[] input) {
        byte[] result = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input);
            result = m.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Computes MD5(input followed by MD5(salt bytes)); salt must be non-null, and md5Bytes
     * supplies the inner digest.
     */
    public byte[] md5WithSalt(byte[] input, String salt) {
        byte[] result = null;

        try {
            byte[] saltMd5 = this.md5Bytes(salt.getBytes());
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input);
            m.update(saltMd5);
            result = m.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Only md5ToString calls this, and only with a non-null digest.
     */
    private String bytesToString(byte[] input) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length; ++i) {
            sb.append(input[i]);
        }

        return sb.toString();
    }
}
