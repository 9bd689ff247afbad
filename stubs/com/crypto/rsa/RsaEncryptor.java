/*
 * Stand-in for com.crypto.rsa.RsaEncryptor (an outside RSA helper library, not served by Maven
 * Central), written from its caller util.RsaHelper: built from a Base64 RSA public key, either a
 * PKCS#1 RSAPublicKey (SEQUENCE { modulus, publicExponent }, as RsaHelper passes) or an X.509
 * SubjectPublicKeyInfo; encrypt() runs RSA/ECB/PKCS1Padding through javax.crypto over the UTF-8
 * bytes of the text and returns the cipher text in Base64 (no line breaks).
 */
package com.crypto.rsa;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RsaEncryptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final PublicKey publicKey;

    public RsaEncryptor(String base64PublicKey) {
        byte[] der = Base64.getMimeDecoder().decode(base64PublicKey);
        try {
            publicKey = readPublicKey(der);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA public key", e);
        }
    }

    public String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    private static PublicKey readPublicKey(byte[] der) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        DerReader outer = new DerReader(der, 0, der.length);
        DerReader sequence = outer.enter(0x30);
        // An X.509 key starts its SEQUENCE with the AlgorithmIdentifier SEQUENCE, a PKCS#1 key
        // with the modulus INTEGER.
        if (sequence.peekTag() == 0x30) {
            return factory.generatePublic(new X509EncodedKeySpec(der));
        }
        BigInteger modulus = sequence.readInteger();
        BigInteger exponent = sequence.readInteger();
        return factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    /**
     * Just enough DER to walk a SEQUENCE of INTEGERs.
     */
    private static final class DerReader {
        private final byte[] data;
        private int pos;
        private final int end;

        DerReader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        int peekTag() throws GeneralSecurityException {
            if (pos >= end) {
                throw new GeneralSecurityException("truncated DER");
            }
            return data[pos] & 0xff;
        }

        DerReader enter(int tag) throws GeneralSecurityException {
            int length = readHeader(tag);
            DerReader inner = new DerReader(data, pos, pos + length);
            pos += length;
            return inner;
        }

        BigInteger readInteger() throws GeneralSecurityException {
            int length = readHeader(0x02);
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            return new BigInteger(value);
        }

        private int readHeader(int tag) throws GeneralSecurityException {
            if (peekTag() != tag) {
                throw new GeneralSecurityException("unexpected DER tag " + peekTag());
            }
            pos++;
            if (pos >= end) {
                throw new GeneralSecurityException("truncated DER");
            }
            int length = data[pos++] & 0xff;
            if (length >= 0x80) {
                int bytes = length & 0x7f;
                if (bytes == 0 || bytes > 4 || pos + bytes > end) {
                    throw new GeneralSecurityException("bad DER length");
                }
                length = 0;
                for (int i = 0; i < bytes; i++) {
                    length = (length << 8) | (data[pos++] & 0xff);
                }
            }
            if (length < 0 || pos + length > end) {
                throw new GeneralSecurityException("bad DER length");
            }
            return length;
        }
    }
}
