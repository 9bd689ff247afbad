package ws.cysano.im.calls;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the calls tests: a fresh session and database per test, a private number of
 * the current user stored the way the number list stores it, and waiting for posted work.
 */
final class CallsTestSupport {

    private CallsTestSupport() {
    }

    static AppDataManager freshSession() throws Exception {
        newProcess();
        KexinApp.isStartupDone = true;
        pause();
        // the ring tones the call screens play are short sounds the player may open
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        AppDataManager data = AppDataManager.getInstance(RuntimeEnvironment.getApplication());
        data.hasNetwork = true;
        return data;
    }

    /**
     * The app as a new process starts it: a new session object, as KexinApp makes, and no database
     * helper left by an earlier test.
     */
    static void newProcess() throws Exception {
        setStatic("ws.cysano.im.model.AppDataManager", "instance");
        setStatic("ws.cysano.im.database3.DatabaseManager", "helper");
        setStatic("ws.cysano.im.database2.DatabaseManager", "instance");
        AppDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(String className, String field) throws Exception {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (NoSuchFieldException e) {
            // no such cache in this class
        }
    }

    static String userId() {
        return String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
    }

    /**
     * A US number of the current user, in use (status 0), with its calling plan: the plan ends in
     * daysLeft days (a past end when negative) and has minutes and texts left.
     */
    static PhoneBean addNumber(String number, int daysLeft) {
        PhoneBean phone = new PhoneBean();
        phone.countryCode = 1;
        phone.areaCode = 212;
        phone.phoneNumber = number;
        phone.displayName = "Work";
        phone.expireTime = daysLeft * 24d * 3600 * 1000;
        phone.greetingType = 100;
        phone.callLimit = 50;
        phone.visibility = 0;
        PrivateNumberTableOperation.insertPhoneBean(userId(), phone);
        Callplan plan = new Callplan();
        plan.planId = 6;
        plan.planType = 1;
        plan.planName = "Six months plan";
        plan.productId = "CM_AND_IAP_NEW_CALLINGPLAN_06";
        plan.phoneNum = number;
        plan.startTime = System.currentTimeMillis() / 1000 - 24 * 3600;
        plan.endTime = System.currentTimeMillis() / 1000 + daysLeft * 24L * 3600;
        plan.maxTotalMinutes = 100;
        plan.maxTotalTexts = 50;
        PrivateNumberTableOperation.insertCallPlan(userId(), plan);
        return phone;
    }

    /** Runs the main looper, moving its clock on, until check passes or 5 seconds have gone. */
    static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 50; i++) {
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
     * Moves the clock on and waits out the 700 ms in which the screens drop a second click as a
     * double click (DoubleClickGuard compares wall-clock times).
     */
    static void pause() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        try {
            Thread.sleep(750);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
