package ws.cysano.im.core;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.MessageDispatcher;
import ws.cysano.im.ui.KexinApp;

import static org.junit.Assert.assertNotNull;

/**
 * Core service: started as the main screen starts it, it connects its message dispatcher, whose
 * listener then takes the core's incoming messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceJobTest {

    @Test
    public void serviceStartsAndListensForMessages() throws Exception {
        KexinApp.isStartupDone = true;
        MessageDispatcher.messageListener = null;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CMCoreService.class);
        start.putExtra("service_access", 1);
        Robolectric.buildService(CMCoreService.class, start).create().startCommand(0, 1);

        for (int i = 0; i < 100 && MessageDispatcher.messageListener == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(MessageDispatcher.messageListener);
    }
}
