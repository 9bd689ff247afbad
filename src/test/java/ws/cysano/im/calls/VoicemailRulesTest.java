package ws.cysano.im.calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.virtual_number.media.VoicemailHelper;
import ws.cysano.im.privatenumber.bean.PhoneBean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Voicemail of the private numbers: a downloaded voicemail opens only with the key that came with
 * it, and only a number with voicemail switched on takes voicemail.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailRulesTest {
    private static final String NUMBER = "12125550155";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    private static File write(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @Test
    public void voicemailOpensOnlyWithItsKey() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        byte[] audio = new byte[5000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        File segment = write(dir, "mp3_1", cipher.doFinal(audio));
        File keyFile = write(dir, "key_1", key);
        File out = new File(dir, "out/mp3_1");

        VoicemailHelper helper = new VoicemailHelper();
        assertTrue(helper.decryptFile(keyFile.getPath(), segment.getPath(), out.getPath()));
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));

        File wrongKey = write(dir, "key_2", "fedcba9876543210".getBytes("US-ASCII"));
        File out2 = new File(dir, "out/mp3_2");
        boolean opened = helper.decryptFile(wrongKey.getPath(), segment.getPath(), out2.getPath());
        assertFalse(opened && Arrays.equals(audio, Files.readAllBytes(out2.toPath())));

        File shortKey = write(dir, "key_3", new byte[5]);
        assertFalse(helper.decryptFile(shortKey.getPath(), segment.getPath(), new File(dir, "out/mp3_3").getPath()));
    }

    @Test
    public void onlyNumberWithVoicemailOnTakesVoicemail() {
        PhoneBean phone = CallsTestSupport.addNumber(NUMBER, 30);
        VoicemailHelper helper = new VoicemailHelper();
        assertFalse(helper.isVoicemailEnabled(NUMBER));

        phone.useVoicemail = 1;
        PrivateNumberTableOperation.updatePhoneSettings(CallsTestSupport.userId(), phone);
        assertTrue(helper.isVoicemailEnabled(NUMBER));
        assertFalse(helper.isVoicemailEnabled("12125550999"));
        assertFalse(helper.isVoicemailEnabled(""));
    }
}
