package ws.cysano.im.chat;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Recorded messages: on the record list, the round button starts a recording and, after two
 * seconds or more, stops it; the recording is saved encrypted and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {
    @Before
    public void session() throws Exception {
        ChatTestSupport.freshSession();
        ChatTestSupport.realTimeMicrophone();
    }

    @Test
    public void recordingIsSavedAndListed() throws Exception {
        ActivityController<RecordListActivity> controller =
                Robolectric.buildActivity(RecordListActivity.class, new Intent()).setup();
        RecordListActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.record_list_lv);
        final int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();

        screen.findViewById(R.id.record_list_below_midimg).performClick();
        // the stop tap counts only after two seconds of recording (wall clock)
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            ChatTestSupport.settle();
        }
        ChatTestSupport.pause();
        screen.findViewById(R.id.record_list_below_midimg).performClick();
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > before);
            }
        });
        // listed again when the screen comes back, from what was saved
        controller.pause().resume();
        assertEquals(before + 1, list.getAdapter().getCount());
        java.io.File dir = new java.io.File(ws.cysano.im.model.paths.StoragePaths.recordDir
                + ws.cysano.im.model.AppDataManager.peekInstance().getCurrentUserId());
        int saved = 0;
        for (String name : dir.list()) {
            if (name.endsWith(".dat") && new java.io.File(dir, name).length() > 16000) {
                saved++;
            }
        }
        assertEquals(1, saved);
    }
}
