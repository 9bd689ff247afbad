package ws.cysano.im.shadows;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Host stand-in for the phone's SMS service: the phone's division of a text into SMS parts, which Robolectric's SmsManager leaves to the
 * phone's SMS service (absent on the host): one part up to 160 characters, else parts of 153, as
 * a GSM 7-bit text is divided.
 */
@Implements(SmsManager.class)
public class ShadowDividingSmsManager extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }
}
