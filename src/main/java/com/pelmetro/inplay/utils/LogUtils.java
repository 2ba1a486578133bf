/*
 * Mirrors logcat calls into a timestamped text file in an int_logs folder on external storage, and
 * can capture uncaught exceptions into a separate crash file. startLoggingToFile must run first to
 * choose the file. Before that, and after finishLoggingToFile clears it, d and e still reach
 * logcat, but file writes are refused with an error log. The crash handler remembers the previous
 * default handler, forwards to it after writing the crash file, and finishLoggingToFile puts that
 * handler back.
 */
package com.pelmetro.inplay.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

	private static final String TAG = "LogUtils";
	private static final String LOG_DIR = "int_logs";
	private static final String CRASH_PREFIX = "crash_";
	private static final String LOG_PREFIX = "log_";
	private static final String LOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static File mLogFile;
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat(LOG_TIME_FORMAT);


	public static void d(String tag, String message) {
		Log.d(tag, message);
		writeToLog(tag, message, null);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
		writeToLog(tag, message, throwable);
	}

	public static void e(String tag, String message) {
		e(tag, message, null);
	}

	public static void startLoggingToFile(Context context, boolean catchUncaughtExceptions) {
		// A null context skips the media-scanner broadcast at creation; the file is announced when
		// finishLoggingToFile passes a context.
		mLogFile = prepareLogFile(null, LOG_PREFIX + getTimeStr());
		d(TAG, "Logging started");
		// The instanceof check stops a second custom handler from being installed and capturing
		// the first one as its default.
		if (catchUncaughtExceptions && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(context));
		}
	}

	public static void finishLoggingToFile(Context context) {
		makeFileVisible(context, mLogFile);
		mLogFile = null;
		// Reinstalls the handler that was the default when the custom handler was constructed.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) {
			((CustomExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).restoreDefaultUEH();
		}
	}

	private static void writeToLog(String tag, String message, Throwable throwable) {		
		if (mLogFile != null) {
			try {
				message = getTimeStr() + ": " + tag + ": " + message;
				// The file is reopened in append mode for each entry, so every line reaches disk
				// immediately and no writer stays open between calls.
				PrintWriter pw = new PrintWriter(new FileWriter(mLogFile, true));
				pw.println(message);
				if (throwable != null) {
					throwable.printStackTrace(pw);
				}
				pw.flush();
				pw.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to write to log file", e);
			}
		} else {
			Log.e(TAG, "Cannot log before calling startLoggingToFile");
		}
	}

	private static File prepareLogFile(Context context, String fileName) {
		File logDir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
		// If the folder cannot be created, later writes throw IOException, which writeToLog logs
		// instead of rethrowing.
		logDir.mkdirs();
		File logFile = new File(logDir, fileName + ".txt");
		makeFileVisible(context, logFile);
		return logFile;
	}

	private static String getTimeStr() {
		return mDateFormat.format(new Date(System.currentTimeMillis()));
	}

	private static void makeFileVisible(Context context, File file) {
		if (context != null && file != null) {
			// Asks the media scanner to index the file so that other apps browsing media storage
			// can see it.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(Constants.FILE_LEADER + file.getPath())));
		}
	}

	public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mDefaultUEH;
		private File mCrashFile;

		public CustomExceptionHandler(Context context) {
			// Captured at construction, so the instance must be created before it is installed as
			// the default, or it would forward to itself.
			mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			// The crash file is named when the handler is built, so its timestamp marks the start
			// of logging, not the moment of the crash.
			mCrashFile = prepareLogFile(context, CRASH_PREFIX + getTimeStr());
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(mCrashFile, true));
				throwable.printStackTrace(pw);
				pw.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed to write crash report", e);
			}
			// Forwarding after the write keeps the previous handler's crash behaviour once the
			// report is on disk.
			mDefaultUEH.uncaughtException(thread, throwable);
		}

		public void restoreDefaultUEH() {
			Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
		}
	}

}
