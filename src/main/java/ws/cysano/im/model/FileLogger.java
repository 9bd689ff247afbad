/*
 * Writes debug messages either to logcat or, when useLogcat is off, to a timestamped file on
 * external storage, and prunes old dated files. Constructing an instance opens the file once and
 * stores its writer in a static field. The static log, flush and logStackTrace methods share that
 * writer, and messages fall back to logcat until the file is open.
 */
package ws.cysano.im.model;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

public class FileLogger {
	/**
	 * Gives names of the form yyyy-MM-dd HHmmss followed by .log. The base name is therefore 17
	 * characters, the same as this pattern's length, so such files pass the length check in
	 * deleteExpiredFiles when it is given this pattern.
	 */
	private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
	private static SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static OutputStreamWriter writer;

	// fileReady means that the file log is ready
	private static boolean fileReady = false;

	private static String logTag = "FileLog";

	/**
	 * Must be set to false before the first FileLogger is constructed, otherwise the constructor
	 * opens no file.
	 */
	public static boolean useLogcat = true; // use logcat or file?

	// if error occurred, the message is saved here
	private String errorMessage = null;
	private String logFilePath = null;

	public FileLogger() {
		if (!useLogcat) {
			// Once a file is open, later constructions do nothing, so every instance appends to
			// the same file.
			if (!fileReady) {
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					// log directory exists
					if (ensureDirectory(StoragePaths.logDir)) {
						String fileName = fileNameFormat.format(new Date()) + ".log";
						logFilePath = StoragePaths.logDir + fileName;
						if (!openLogFile(logFilePath)) {
							errorMessage = "log file not created! no log file!";
							fileReady = false;
							Logger.debug(logTag, errorMessage);
						} else {
							fileReady = true;
						}
					} else {
						errorMessage = "log directory not created! no log file!";
						fileReady = false;
						Logger.debug(logTag, errorMessage);
					}

				} else {
					// not available
					errorMessage = "sdcard not mounted! no log file!";
					fileReady = false;
					Logger.debug(logTag, errorMessage);
				}
			}
		}

	}

	/**
	 * Formats with String.format. In file mode each message becomes one line of timestamp, " : "
	 * and text, ended by CRLF and flushed at once. Write errors are only printed.
	 */
	public static void log(String format, Object... args) {
		if (format == null) {
			return;
		}
		String message = String.format(format, args);
        if (useLogcat) {
            Logger.debug(logTag, message);
        } else {
            if (writer != null) {
                Date now = new Date();
                try {
                    writer.write(
                            logFormat.format(now)
                                    + " : "
                                    + message
                    );
                    writer.write("\r\n");
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // File mode without an open writer falls back to logcat, so the message still
                // appears somewhere.
                Logger.debug(logTag, message);
            }
		}
	}

	/** Writes out whatever the log file's writer still buffers. */
	public static void flush() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void logStackTrace() {
		Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();

		// Only the calling thread's frames are used; if its trace is missing or empty, the message
		// is just a line break.
		StackTraceElement[] stackTrace = allStackTraces.get(Thread.currentThread());
		String message = "\r\n";
		if (stackTrace != null && stackTrace.length > 0) {
			for (int i = 0, size = stackTrace.length; i < size; i++) {
				message += stackTrace[i].toString();
				message += "\r\n";
			}
		}
		log(message);
	}

    /**
     * delete one expired log file whose name (without extension) is a date
     * @param path   path of log directory
     * @param dateFormatStyle which date format to parse start of the log file's name.
     *                  not include extension
     * @param maxKeepDays establish the time region for effective logs
     */
    public static boolean deleteExpiredLogs(String path, String dateFormatStyle, int maxKeepDays) {
        return deleteExpiredFiles(path, ".log", dateFormatStyle, maxKeepDays);
    }

    public static boolean deleteExpiredData(String path, String dateFormatStyle, int maxKeepDays) {
        return deleteExpiredFiles(path, ".s", dateFormatStyle, maxKeepDays);
    }

    /**
     * Lists the files ending with the extension and skips any whose base name is not exactly as
     * long as the date pattern. It deletes the first file whose name parses to a date older than
     * maxKeepDays. Returns false if the path is not a directory or nothing was deleted.
     */
    public static boolean deleteExpiredFiles(String path, final String extension, String dateFormatStyle, int maxKeepDays) {
        File dir = new File(path);
        if (!dir.isDirectory())
            return false;

        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStyle, Locale.US);

        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(extension);
            }
        });

        if (files != null) {
            for (File log : files) {
                String baseName = baseName(log.getName());
                if (baseName == null || baseName.length() != dateFormatStyle.length()) {
                    continue;
                }

                if (isExpired(baseName, sdf, maxKeepDays)) {
                    Logger.info(logTag, "one \"" + extension + "\" file expired, delete!");
                    log.delete();
                    return true; // at most one file is deleted per call
                }
            }
        }
        return false;
    }

    /**
     * Cuts at the first dot, so a.b.log gives a. A name with no dot makes substring throw on index
     * -1, which yields null.
     */
    private static String baseName(String fileName) {
        String baseName = null;
        try {
            baseName = fileName.substring(0, fileName.indexOf("."));
        } catch (Exception e) {
            return null;
        }
        return baseName;
    }

    /**
     * The cutoff is now minus maxKeepDays days, keeping the current time of day. With 7 days, a
     * name parsing to midnight eight days ago is expired, while one from today is not. An
     * unparseable name is logged and treated as not expired.
     */
    public static boolean isExpired(String name, SimpleDateFormat sdf, int maxKeepDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 0 - maxKeepDays);
        Date expiredDate = cal.getTime();

        boolean expired = false;
        try {
            Date d = sdf.parse(name);
            expired = d.before(expiredDate);
        } catch (ParseException e) {
            Logger.error(logTag, e.getMessage());
        }
        return expired;
    }

	private boolean openLogFile(String path) {
		boolean success = true;
		try {
			// Opens in append mode, so reopening an existing path adds to the file instead of
			// truncating it.
			FileOutputStream fos = new FileOutputStream(path, true);
			writer = new OutputStreamWriter(fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			writer = null;
			success = false;
		}
		return success;
	}

	private boolean ensureDirectory(String dir) {
		boolean success = true;
		File directory = new File(dir);
		if (!directory.isDirectory()) {
			success = directory.mkdirs();
		}
		return success;
	}
}
