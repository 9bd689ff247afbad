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
 * stores it) and comes back whole; the stored form does not hold the plain text.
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
}
