package ws.cysano.im.util;

import android.util.Log;

/**
 * The app's log front: every line goes to logcat through android.util.Log under the caller's tag,
 * and is also appended to the day's log file that util.FileLogger keeps once it has been opened
 * (KexinApp opens it at start; lines logged before that, or after close, only reach logcat).
 */
public class Logger {

	private static final String DEFAULT_TAG = "Kexin";

	private static void write(int priority, String tag, String msg) {
		if (tag == null) {
			tag = DEFAULT_TAG;
		}
		if (msg == null) {
			msg = "null";
		}
		Log.println(priority, tag, msg);
		FileLogger.log("%s: %s", tag, msg);
	}

	private static void write(int priority, Throwable t) {
		write(priority, DEFAULT_TAG, Log.getStackTraceString(t));
	}

	public static void trace(String tag, String msg) {
		write(Log.VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void dService(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void log(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void i(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void warning(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void logWarning(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void logError(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	/** Logs the throwable with its stack trace at error level. */
	public static void error(Throwable t) {
		write(Log.ERROR, t);
	}

	public static void logError(Throwable t) {
		write(Log.ERROR, t);
	}

	public static void logException(Throwable t) {
		write(Log.ERROR, t);
	}

	public static void logThrowable(Throwable t) {
		write(Log.ERROR, t);
	}

	public static void printException(Throwable t) {
		write(Log.ERROR, t);
	}

	public static void printThrowable(Throwable t) {
		write(Log.ERROR, t);
	}
}
