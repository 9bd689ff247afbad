package ws.cysano.im.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.LocalKeyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Local crypto: a message text is encrypted with the user's local AES key (as the message table
 * stores it) and comes back whole; the stored form does not hold the plain text. So does a file of
 * exactly one 64 KiB block.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCryptoJobTest {

    @Test
    public void textRoundTripsThroughTheUsersKey() {
        LocalKeyManager keys = new LocalKeyManager();
        keys.generateOwnerKey();
        keys.addFirstUserKey(7);

        String plain = "meet me at noon";
        String stored = new LocalCrypto().encryptText(plain, 7);
        assertTrue(stored.length() > 0);
        assertFalse(stored.contains("noon"));
        assertEquals(plain, new LocalCrypto().decryptText(stored, 7));
    }

    @Test
    public void fileOfOneFullBlockRoundTripsThroughTheUsersKey() throws Exception {
        LocalKeyManager keys = new LocalKeyManager();
        keys.generateOwnerKey();
        keys.addFirstUserKey(7);

        // a file of exactly one 64 KiB block, as a stored photo or document may be
        byte[] plain = new byte[65536];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 31);
        }
        java.io.File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        java.io.File src = new java.io.File(dir, "block.bin");
        java.io.File enc = new java.io.File(dir, "block.dat");
        java.io.File dec = new java.io.File(dir, "block.out");
        java.nio.file.Files.write(src.toPath(), plain);

        assertTrue(new LocalCrypto().encryptFile(src.getPath(), enc.getPath(), 7));
        assertTrue(new LocalCrypto().decryptFile(enc.getPath(), dec.getPath(), 7));
        org.junit.Assert.assertArrayEquals(plain, java.nio.file.Files.readAllBytes(dec.toPath()));
    }
}
