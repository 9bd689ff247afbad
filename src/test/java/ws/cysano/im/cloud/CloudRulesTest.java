package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.cloud.headpic.DocumentCloudManager;
import ws.cysano.im.model.cloud.headpic.TimestampConverter;
import ws.cysano.im.model.paths.StoragePaths;

/** Rules the backup and restore jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    private static void write(String path, String text) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void noteTimesSurviveTheBackupFormat() {
        double seconds = TimestampConverter.toEpochSeconds("2015-03-01 10:00:00");
        assertEquals("2015-03-01 10:00:00", TimestampConverter.fromEpochSeconds(String.valueOf(seconds)));
        // an unreadable time is stored as 0 rather than failing the backup
        assertEquals(0.0, TimestampConverter.toEpochSeconds("yesterday"), 0.0);
    }

    @Test
    public void onlyMillisecondTimestampsCountAsTimestamps() {
        assertTrue(BackupUtils.isValidTimestamp("1700000000000"));
        assertFalse(BackupUtils.isValidTimestamp("1325350860000"));
        assertFalse(BackupUtils.isValidTimestamp("abc"));
    }

    @Test
    public void documentRestoreStaysInsideTheDocumentFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BackupContent doc = new BackupContent();
        doc.fileName = "doc/12/My Document/1700000000000.dat";
        doc.localPath = doc.fileName;
        write(StoragePaths.cloudTempDir + doc.localPath, "secret");

        new DocumentCloudManager().restoreFile(ctx, "", doc.localPath, doc, false);
        assertTrue(new File(StoragePaths.rootDir + doc.fileName).exists());
        assertTrue(new DocumentCloudManager().verifyDocument(ctx, "", doc, false));

        BackupContent evil = new BackupContent();
        evil.fileName = "doc/12/../../escape.dat";
        evil.localPath = evil.fileName;
        write(StoragePaths.cloudTempDir + "escape-src.dat", "x");
        new DocumentCloudManager().restoreFile(ctx, "", evil.localPath, evil, false);
        assertFalse(new File(StoragePaths.rootDir + "escape.dat").exists());
    }
}
