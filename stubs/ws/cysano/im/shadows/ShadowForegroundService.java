package ws.cysano.im.shadows;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Host stand-in for the device's foreground-service call: the system's answer to startForeground(0, null), which the core service calls when it is
 * created: id 0 leaves the foreground state alone (Robolectric's own shadow reads the missing
 * notification instead).
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id == 0 && notification == null) {
            return;
        }
        super.startForeground(id, notification);
    }
}
