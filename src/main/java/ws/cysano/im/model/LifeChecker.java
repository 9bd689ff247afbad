package ws.cysano.im.model;

import ws.cysano.im.util.Logger;

/**
 * Watches the life of the main process: KexinApp creates one in onCreate. It notes the start and,
 * should the process die from an uncaught exception, writes the thread and the stack to the log
 * before the handler that was installed before (the platform's or the crash reporter's) runs.
 */
public class LifeChecker implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "LifeChecker";

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final long startTime;

    public LifeChecker() {
        startTime = System.currentTimeMillis();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Logger.d(TAG, "process " + android.os.Process.myPid() + " started");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        long aliveSeconds = (System.currentTimeMillis() - startTime) / 1000;
        Logger.error(TAG, "process dies after " + aliveSeconds + "s, uncaught in thread " + thread.getName());
        Logger.error(throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
