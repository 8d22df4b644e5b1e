/*
 * Writes log lines either to logcat or, when logToLogcat is false, to duoduo_proxy.log in the
 * external storage root. The file is never created here; lines are appended only if it already
 * exists. A shared lock serializes appends within the process. Throwables are turned into
 * stack-trace text and then logged as errors.
 */
package com.soldaren.ringtone.connectservice.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	// when true, log to logcat instead of the log file
	protected static boolean logToLogcat = true;
	
	// lock of the log file
	private final static Object lock = new Object();
	/**
	 * Resolved once at class load, so later storage changes do not move the log file.
	 */
	private final static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final static String logFilePath = storageDir + File.separator + "duoduo_proxy.log";

	@SuppressLint("SimpleDateFormat")
	private static int writeLine(int priority, String tag, String msg) {
		// Returns 0 when the line is written or the file is absent, and -1 when the file cannot be
		// opened; other I/O errors keep 0.
		int ret = 0;
		// Indexed by android.util.Log priority constants, so DEBUG (3) prints "D" and ERROR (6)
		// prints "E".
		String[] priorityName = new String[] { "", "", "V", "D", "I", "W", "E",
				"A" };
		// Produces lines like "[MM-dd hh:mm:ss.SSS]\tD/tag(pid):message", where hh is the 12-hour
		// clock.
		String timeStamp = new SimpleDateFormat("[MM-dd hh:mm:ss.SSS]")
				.format(new Date());
		StringBuilder finalMsg = new StringBuilder().append(timeStamp)
				.append("\t").append(priorityName[priority]).append("/")
				.append(tag).append("(").append(android.os.Process.myPid())
				.append("):").append(msg).append("\n");

		FileWriter writer = null;
		synchronized (lock) {
			try {

				File logFile = new File(logFilePath);
				if (logFile.exists()) {
					writer = new FileWriter(logFile, true);
				} else {
					// only log when the file already exists
					return ret;
				}
				writer.write(finalMsg.toString());
			} catch (FileNotFoundException e) {
				ret = -1;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return ret;
	}

	static public int logDebug(String tag, String msg) {
		if (logToLogcat) {
			return Log.d(tag, msg);
		} else {
			return writeLine(Log.DEBUG, tag, msg);
		}
	}

	static public int logThrowable(String tag, Throwable t) {
		return logError(tag, stackTraceToString(t));
	}

	static public String stackTraceToString(Throwable t) {
		// Returns "" for null; otherwise returns the full printStackTrace output, including
		// causes.
		if (t == null) {
			return "";
		} else {
			StringWriter writer = new StringWriter();
			PrintWriter pwriter = new PrintWriter(writer);
			t.printStackTrace(pwriter);

			return writer.toString();
		}
	}

	static public int logError(String tag, String msg) {
		if (logToLogcat) {
			return Log.e(tag, msg);
		} else {
			return writeLine(Log.ERROR, tag, msg);
		}
	}

}
