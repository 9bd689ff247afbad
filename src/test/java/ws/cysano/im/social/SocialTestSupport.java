package ws.cysano.im.social;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the social (and settings) tests: a fresh session, waiting for work the screens hand to threads, and a hidden
 * contact stored the way the add-contact screen stores it.
 */
public final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /**
     * Starts each test on its own database and session: the session object and the database
     * helpers are static and outlive a test of the same class.
     */
    public static void freshSession() throws Exception {
        resetStatics();
        AppDataManager.getInstance(RuntimeEnvironment.getApplication());
        // The launcher has run: screens that check the start-up finish otherwise.
        KexinApp.isStartupDone = true;
    }

    private static void resetStatics() throws Exception {
        String[][] statics = {{"ws.cysano.im.model.AppDataManager", "instance"},
                {"ws.cysano.im.database3.DatabaseManager", "helper"},
                {"ws.cysano.im.database2.DatabaseManager", "instance"},
                {"ws.cysano.im.database.MsgCloudDatabase", "instance"},
                {"ws.cysano.im.database.BclDatabaseManager", "helper"},
                {"ws.cysano.im.database.BtlDatabaseManager", "helper"}};
        for (String[] s : statics) {
            java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper, moving its clock on, until check passes or 5 seconds have gone. */
    static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 50; i++) {
            // Real time first, for the screen's worker thread.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Lets time pass before the next click: the screens drop a click that follows another within
     * 700 ms of wall-clock time as a double click.
     */
    static void pause() throws InterruptedException {
        Thread.sleep(750);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static long addHiddenContact(String name, String number) {
        ContactDetails contact = new ContactDetails();
        contact.displayName = name;
        contact.numbers.add(new ContactField(0, 2, number));
        return AppDataManager.getInstance(RuntimeEnvironment.getApplication()).getGroups()
                .addContact(name, "", "", "", contact, contact, RuntimeEnvironment.getApplication());
    }
}
