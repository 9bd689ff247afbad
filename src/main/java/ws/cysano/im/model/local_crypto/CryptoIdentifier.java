/*
 * Maps an identity string to the stored form under which its profile is kept, by trying three
 * derived encodings in a fixed order: the Sha1Hasher digest string, a compound double hash, and an
 * MD5 hex string. resolveEntity returns the first profile AccountStore finds, resolveString
 * returns the encoding that matched, and matchHashedName compares against one given stored value
 * without querying. All three share computeDoubleHash and the same order, so a change to one
 * derivation must be made in every method or the same input will resolve differently. The lookup
 * methods take their Context from AppDataManager.peekInstance(), which must be available before
 * they run.
 */
package ws.cysano.im.model.local_crypto;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.util.StringUtil;

public class CryptoIdentifier {
    /**
     * Returns null for a null key or when no encoding finds a profile; the first hit wins, so a
     * profile stored under the SHA-1 form is found before one stored under the later forms.
     */
    public ProfileDetail resolveEntity(final String idKey) {

        ProfileDetail entity = null;

        if (idKey != null) {

            Context context = AppDataManager.peekInstance().getContext();

            // try sha1 hex format username
            String usernameSha1Hex = new Sha1Hasher().digestToString(idKey.getBytes());
            entity = AccountStore.findProfile(usernameSha1Hex, context);
            if (entity != null) {
                return entity;
            }

            // try double hash format
            String doubleHash = computeDoubleHash(idKey);
            entity = AccountStore.findProfile(doubleHash, context);
            if (entity != null) {
                return entity;
            }

            // try standard md5 format username
            byte[] usernameMd5Raw = new Md5Hasher().md5Bytes(idKey.getBytes());
            // md5Bytes returns null only when MD5 is unavailable, and in that case this last
            // attempt is skipped.
            if (usernameMd5Raw != null) {
                String usernameMd5Hex = StringUtil.bytesToHex(usernameMd5Raw);
                entity = AccountStore.findProfile(usernameMd5Hex, context);
                if (entity != null) {
                    return entity;
                }
            }
        }

        return entity;
    }

    /**
     * Uses the same search order as resolveEntity but returns the encoding that found a profile
     * rather than the profile itself; LocalKeyManager.verifyAndLoadSalt passes the result to
     * VersionedCodec as the bundle identity. Returns null for null input or when no form matches.
     */
    public String resolveString(final String hashedIdKey) {

        if (hashedIdKey != null) {

            Context context = AppDataManager.peekInstance().getContext();
            ProfileDetail entity;

            // try sha1 hex format username
            String sha1hex = new Sha1Hasher().digestToString(hashedIdKey.getBytes());
            entity = AccountStore.findProfile(sha1hex, context);
            if (entity != null) {
                return sha1hex;
            }

            // try double hash format
            String doubleHash = computeDoubleHash(hashedIdKey);
            entity = AccountStore.findProfile(doubleHash, context);
            if (entity != null) {
                return doubleHash;
            }

            // try standard md5 format username
            Md5Hasher prime = new Md5Hasher();
            byte[] usernameMd5Raw = prime.md5Bytes(hashedIdKey.getBytes());
            if (usernameMd5Raw != null) {
                String usernameMd5Hex = StringUtil.bytesToHex(usernameMd5Raw);
                System.out.print(usernameMd5Hex);
                entity = AccountStore.findProfile(usernameMd5Hex, context);
                if (entity != null) {
                    return usernameMd5Hex;
                }
            }
        }

        return null;
    }

    /**
     * Does no store access and only compares against idStore, which must be non-null whenever
     * idInput is, because equals is called on it. Returns the first matching encoding, or null.
     */
    public String matchHashedName(final String idInput, final String idStore) {
        if (idInput != null) {

            // match sha1 hex format username
            String sha1hex = new Sha1Hasher().digestToString(idInput.getBytes());
            if (idStore.equals(sha1hex)) {
                return sha1hex;
            }

            // try double hash format
            String doubleHash = computeDoubleHash(idInput);
            if (idStore.equals(doubleHash)) {
                return doubleHash;
            }

            // match standard md5 format username
            Md5Hasher prime = new Md5Hasher();
            byte[] usernameMd5Raw = prime.md5Bytes(idInput.getBytes());
            if (usernameMd5Raw != null) {
                String usernameMd5Hex = StringUtil.bytesToHex(usernameMd5Raw);
                if (idStore.equals(usernameMd5Hex)) {
                    return usernameMd5Hex;
                }
            }
        }

        return null;
    }

    /**
     * Returns SHA-1 hex of the concatenation of the SHA-1 hex of the input and the MD5 hex of the
     * input followed by its PBKDF2 hex. PBKDF2-HMAC-SHA1 runs over a fixed salt with 1001
     * iterations and a 128-bit output, which is 32 hex characters. Changing any of these
     * parameters changes every identifier derived here. Returns null only if the UTF-8 lookup
     * throws.
     */
    public String computeDoubleHash(String idInput) {
        String doubleHash = null;

        try {
            String pbk2sha = new LocalKeyManager().pbkdf2ToHex(idInput, "ExamplePrivateEncryptionSalt45j3sd3w4s5".getBytes("UTF-8"), 1001, 128);
            String sha = new Sha1Hasher().digestToHex(idInput.getBytes());
            String md5 = new Md5Hasher().md5Hex((idInput + pbk2sha).getBytes());
            doubleHash = new Sha1Hasher().digestToHex((sha + md5).getBytes());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return doubleHash;
    }
}
