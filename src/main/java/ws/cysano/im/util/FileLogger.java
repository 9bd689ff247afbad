/*
 * Appends timestamped lines to a per-day log file under StoragePaths.logDir. The first constructor
 * call made while external storage is mounted creates the directory and opens today's file. The
 * writer and the initialized flag are static, so later instances skip setup and all of them share
 * one file. log writes one formatted line and does nothing while no writer is open. close does not
 * reset initialized, so after a successful setup a new instance does not reopen a writer.
 */
package ws.cysano.im.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.model.paths.StoragePaths;

public class FileLogger {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static OutputStreamWriter logWriter;
	private static boolean initialized = false;
	private  String logPath = null;

	public FileLogger() {
		if (!initialized) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				initialized = false;
				return;
			}
			
			if (ensureDir(StoragePaths.logDir)) {
				// The name comes from the yyyy-MM-dd pattern plus ".log" and is fixed when the
				// file opens, so a process that runs past midnight keeps writing to the earlier
				// day's file.
				String fileName = dateFormat.format(new Date()) + ".log";
				logPath = StoragePaths.logDir + fileName;
				if (!openLogFile(logPath)) {
					initialized = false;
				} else {
					initialized = true;
				}
			} else {
				initialized = false;
			}
		}
	}

	public static void log(String msg, Object... vararg) {
		if (msg == null)
			return;
		try {
			// If the format string and the arguments do not match, the exception is swallowed and
			// the raw msg is written unchanged.
			msg = String.format(msg, vararg);
		} catch (Exception e) {

		}

		if (logWriter != null) {
			Date now = new Date();
			try {
				logWriter.write(timeFormat.format(now) + " : " + msg);
				logWriter.write("\r\n");
				// Flushing after each line keeps entries on disk even when close is never called.
				logWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close() {
		if (logWriter != null) {
			try {
				logWriter.close();
				logWriter = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private  boolean openLogFile(String path) {
		try {
			// The true flag opens the file in append mode, so restarts on the same day add to the
			// existing file.
			FileOutputStream fos = new FileOutputStream(path, true);
			logWriter = new OutputStreamWriter(fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logWriter = null;
			return false;
		}
		return true;
	}

	private boolean ensureDir(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			if (dir.mkdirs()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}
