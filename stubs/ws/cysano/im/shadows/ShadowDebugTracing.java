package ws.cysano.im.shadows;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the device's method tracing: on a device, Debug.stopMethodTracing() without
 * a running trace does nothing (WelcomeActivity.onCreate calls it so); Robolectric's own shadow
 * throws instead. No trace is ever written here.
 */
@Implements(Debug.class)
public class ShadowDebugTracing {

    @Implementation
    protected static void stopMethodTracing() {
    }
}
