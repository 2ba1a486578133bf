/*
 * Configures log4j on Android to write to a dated file under the app's files directory, and sends
 * logged lines to two HTTP endpoints. getLogger puts the file path, level and line pattern into
 * the shared static LogConfigurator, and the setters change single settings; those touching the
 * file, pattern or appenders call configure() again at once. callAsynchronousTask starts the
 * background work: a one-off storage check that deletes the oldest log file, a first transmission,
 * and timers that rotate the active file into a numbered copy and then post every numbered file.
 * Before posting, WARN, ERROR and FATAL lines are split from the rest. All state is static and
 * shared between the calling thread and these tasks.
 */
package com.pelmetro.logger;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InShow {

	static final String TAG = "InShow";

	/**
	 * Single configurator shared by every getLogger call and setter, so each configure() applies
	 * to the whole log4j setup.
	 */
	public static final LogConfigurator logConfigurator = new LogConfigurator();

	/**
	 * -1 means no periodic rotation; only values of 5000 ms or more replace it.
	 */
	private static int ROTATION_INTERVAL = -1;
	/**
	 * While this stays -1 no transmission timer is scheduled, and postLog returns -1 without
	 * sending, so files are kept.
	 */
	private static int TRANSMISSION_INTERVAL = -1;

	private static String DESTINATION_CRITICAL_API = "http://LogCollectorAPI";
	private static String DESTINATION_NON_CRITICAL_API = "http://LogCollectorAPI";

	private static String LOG_DIR = "";
	/**
	 * Formatted once when the class loads, so the active file name keeps this date for the life of
	 * the process.
	 */
	private static String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private static String LOG_PREFIX = "LOG_";
	/**
	 * Once this many numbered files exist, LogStorageMaintenanceTask deletes the oldest one.
	 */
	private static int LOG_FILE_AMOUNT_LIMITATION = 100;

	/**
	 * Appended after every line in the request bodies built by convertStreamToString.
	 */
	private static String DELIMITER = "\n";
	private static String MAC_ADDRESS = "";

	private static boolean LOG_TRANSFER_SWITCH = true;

	/**
	 * Starts at OFF, and postLog sends nothing while the level is OFF.
	 */
	private static Level level = Level.OFF;

	private static String CUSTOM_FIELDS = "";
	private static String userId = "N/A";
	private static String mediaId = "N/A";
	private static String prerollId = "N/A";

	/**
	 * Set by the first callAsynchronousTask call; nothing in this class clears it, so later calls
	 * return at once.
	 */
	private static boolean isTasksRunning = false;
	/** Transmissions run one after another, so two never post and delete the same files. */
	private static final Executor TRANSMISSION_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Call this before getLogger(Class) or the file setters; with LOG_DIR still empty, the path
	 * becomes "/LOG_<date>.txt".
	 */
	public static Logger getLogger(Context context, Class cls) {
		LOG_DIR = context.getFilesDir().toString() + File.separator + "log";
		return getLogger(cls);
	}

	public static Logger getLogger(Class cls) {
		logConfigurator.setFileName(LOG_DIR + File.separator + LOG_PREFIX + currentDate + ".txt");
		logConfigurator.setRootLevel(level);
		logConfigurator.setLevel("org.apache", level);
		logConfigurator.setUseFileAppender(true);
		// The current ids are copied into the pattern as literal text, so later id changes take
		// effect only through the setters that rebuild the pattern.
		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p  [UserId] " + userId
				+ " [MediaId] " + mediaId + " [PrerollId] " + prerollId + CUSTOM_FIELDS
				+ " [%c{2}]-[%L] %m%n");
		logConfigurator.setMaxFileSize(1024 * 10); // 10 KB
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();
		return Logger.getLogger(cls);
	}

	public static void setFileName(String fileName) {
		logConfigurator.setFileName(LOG_DIR + File.separator + LOG_PREFIX + fileName + ".txt");
		logConfigurator.configure();
	}

	public static void setLogFileAmountLimitation(int amount) {
		// Only 1 to 99 are accepted; any other value is ignored silently and the previous limit
		// stays.
		if (amount > 0 && amount < 100) {
			LOG_FILE_AMOUNT_LIMITATION = amount;
		}
	}

	/**
	 * Also sets the field that postLog checks, then rebuilds the configuration.
	 */
	public static void setRootLevel(Level level) {
		InShow.level = level;
		logConfigurator.setRootLevel(InShow.level);
		logConfigurator.configure();
	}

	public static void setLevel(Level level) {
		InShow.level = level;
		// Changes the live root logger without configure(); it also updates the field that gates
		// postLog.
		Logger.getRootLogger().setLevel(level);
	}

	public static void setUseFileAppender(boolean useFileAppender) {
		logConfigurator.setUseFileAppender(useFileAppender);
		logConfigurator.configure();
	}

	public static void setUseLogCatAppender(boolean useLogCatAppender) {
		logConfigurator.setUseLogCatAppender(useLogCatAppender);
		logConfigurator.configure();
	}

	public static void setFilePattern(String filePattern) {
		logConfigurator.setFilePattern(filePattern);
		logConfigurator.configure();
	}

	public static void setMaxFileSize(int maxFileSize) {
		// Accepts 5120 to 10240 bytes; any other size is ignored.
		if (maxFileSize >= 5 * 1024 && maxFileSize <= 10 * 1024) {
			logConfigurator.setMaxFileSize(maxFileSize);
			logConfigurator.configure();
		}
	}

	public static void setImmediateFlush(boolean immediateFlush) {
		logConfigurator.setImmediateFlush(immediateFlush);
		logConfigurator.configure();
	}

	public static void setRotationInterval(int rotationInterval) {
		// In milliseconds; it takes effect only for timers scheduled after this call.
		if (rotationInterval >= 5 * 1000) {
			ROTATION_INTERVAL = rotationInterval;
		}
	}

	public static void setTransmissionInterval(int transmissionInterval) {
		if (transmissionInterval >= 5 * 1000) {
			TRANSMISSION_INTERVAL = transmissionInterval;
		}
	}

	public static void setLogPrefix(String prefix) {
		LOG_PREFIX = prefix;
		// Rebuilds the path with the current LOG_DIR and date; LogRotationTask looks for its file
		// using the same prefix.
		logConfigurator.setFileName(LOG_DIR + File.separator + LOG_PREFIX + currentDate + ".txt");
		logConfigurator.configure();
	}

	public static void setDestinationErrorApi(String destination) {
		DESTINATION_CRITICAL_API = destination;
	}

	public static void setDestinationInfoApi(String destination) {
		DESTINATION_NON_CRITICAL_API = destination;
	}

	public static void setUserId(String userId) {
		InShow.userId = userId;

		// Rebuilds the whole pattern from all four current values; the setters for media, preroll
		// and custom fields below do the same.
		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [UserId] " + userId
				+ " [MediaId] " + mediaId + " [PrerollId] " + prerollId + CUSTOM_FIELDS
				+ " [%c{2}]-[%L] %m%n");
		logConfigurator.configure();
	}

	public static void setMediaId(String mediaId) {
		InShow.mediaId = mediaId;

		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [UserId] " + userId
				+ " [MediaId] " + mediaId + " [PrerollId] " + prerollId + CUSTOM_FIELDS
				+ " [%c{2}]-[%L] %m%n");
		logConfigurator.configure();
	}

	public static void setPrerollId(String prerollId) {
		InShow.prerollId = prerollId;

		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [UserId] " + userId
				+ " [MediaId] " + mediaId + " [PrerollId] " + prerollId + CUSTOM_FIELDS
				+ " [%c{2}]-[%L] %m%n");
		logConfigurator.configure();
	}

	public static void setCustomFields(String customFields) {
		CUSTOM_FIELDS = customFields;

		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [UserId] " + userId
				+ " [MediaId] " + mediaId + " [PrerollId] " + prerollId + CUSTOM_FIELDS
				+ " [%c{2}]-[%L] %m%n");
		logConfigurator.configure();
	}

	public static void setLogTransferSwitch(boolean flag) {
		LOG_TRANSFER_SWITCH = flag;
	}

	public static void setDelimiter(String delimiter) {
		DELIMITER = delimiter;
	}

	public static void invokeTransmissionTask() {
		new LogTransmissionTask().executeOnExecutor(TRANSMISSION_EXECUTOR);
	}

	/**
	 * Sorts ascending by modification time, so index 0 holds the oldest file.
	 */
	private static void sortFiles(List<File> listOfLogs) {
		Collections.sort(listOfLogs, new Comparator<File>() {
			@Override
			public int compare(final File object1, final File object2) {
				final long lastModified1 = object1.lastModified();
				final long lastModified2 = object2.lastModified();

				if (lastModified1 > lastModified2) {
					return 1;
				} else if (lastModified1 == lastModified2) {
					return 0;
				}
				return -1;
			}
		});
	}

	private static List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		if (files == null) {
			return inFiles;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// Recurses into subdirectories, so numbered files at any depth under the log
				// directory are collected.
				inFiles.addAll(getListFiles(file));
			} else if (Character.isDigit(file.getName().charAt(file.getName().length() - 1))) {
				inFiles.add(file);
			}
		}
		return inFiles;
	}

	public static void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports end of stream; both streams close even if a
			// write fails.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	public static void callAsynchronousTask() {
		if (isTasksRunning) {
			return;
		}

		isTasksRunning = true;

		// Counting runs on the shared pool; the transmission goes to the single-thread executor so
		// it cannot overlap the timed runs.
		new LogStorageMaintenanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		invokeTransmissionTask();

		// Bound to the calling thread's Looper, so this method must run on a Looper thread; the
		// timer posts back to it so each AsyncTask starts there.
		final Handler handler = new Handler();
		Timer timer = new Timer();

		TimerTask doAsynchronousTransmissionTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							new LogTransmissionTask()
									.executeOnExecutor(TRANSMISSION_EXECUTOR);
						} catch (Exception e) {
						}
					}
				});
			}
		};

		TimerTask doAsynchronousRotationTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							new LogRotationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
						}
					}
				});
			}
		};

		// Fixed-delay scheduling: the first run comes one interval after this call, not
		// immediately.
		if (TRANSMISSION_INTERVAL > 0) {
			timer.schedule(doAsynchronousTransmissionTask, TRANSMISSION_INTERVAL,
					TRANSMISSION_INTERVAL);
		}
		if (ROTATION_INTERVAL > 0) {
			timer.schedule(doAsynchronousRotationTask, ROTATION_INTERVAL, ROTATION_INTERVAL);
		}
	}

	private static int postLog(String logText, String destination) {
		// Return codes: -1 when sending is disabled, 200 for blank text, the server's code after a
		// post, and 0 after an IOException.
		if (TRANSMISSION_INTERVAL == -1) { // Disabled Customized Log Transmission
			return -1;
		}

		if (level.equals(Level.OFF)) {
			return -1;
		}

		if (logText == null || logText.trim().length() == 0) {
			// Reporting success for blank text lets a file that has no lines of one kind still
			// count as fully sent.
			return HttpURLConnection.HTTP_OK;
		}

		HttpURLConnection httpConn = null;

		try {

			URL url = new URL(destination);

			httpConn = (HttpURLConnection) url.openConnection();
			// Together with the "Connection: close" header, this keeps each post on its own
			// connection.
			System.setProperty("http.keepAlive", "false");

			// Prepare a request
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("MAC-Address", MAC_ADDRESS);
			httpConn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			httpConn.setRequestProperty("Connection", "close");

			// Send the request
			OutputStream os = httpConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(logText);
			writer.flush();
			// Closing the writer finishes the body before getResponseCode waits for the reply.
			writer.close();
			os.close();

			return httpConn.getResponseCode();
		} catch (IOException e) {
			Log.e(TAG, "Failed to send log end point... " + e.getMessage());
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		// Reached only after an IOException, so the caller sees 0 and keeps the file.
		return 0;
	}

	public static String[] convertStreamToString(InputStream inputStream) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder criticalLines = new StringBuilder();
		StringBuilder nonCriticalLines = new StringBuilder();

		String line = null;
		// Every line goes to exactly one of the two builders; a line with no matching level token,
		// such as a stack trace line, goes to the second.
		while ((line = reader.readLine()) != null) {
			if (isErrorLog(line)) {
				criticalLines.append(line);
				criticalLines.append(DELIMITER);
			} else {
				nonCriticalLines.append(line);
				nonCriticalLines.append(DELIMITER);
			}
		}
		reader.close();

		// Index 0 holds the warning and error lines, and index 1 holds all other lines.
		return new String[] { criticalLines.toString(), nonCriticalLines.toString() };
	}

	public static String[] getStringFromFile(File file) throws Exception {
		// Make sure you close all streams.
		try (FileInputStream fin = new FileInputStream(file)) {
			return convertStreamToString(fin);
		}
	}

	private static boolean isErrorLog(String log) {
		// The tokens need a space on each side; "%-5p" pads "WARN" to five characters, so " WARN
		// [" still matches " WARN ".
		if (log.contains(" WARN ") || log.contains(" ERROR ") || log.contains(" FATAL ")) {
			return true;
		}
		return false;
	}

	public static String getMACAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Reads the address from the current Wi-Fi connection info; it is not stored in
		// MAC_ADDRESS here.
		return wifiInfo.getMacAddress();
	}

	private static class LogStorageMaintenanceTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			File logDir = new File(LOG_DIR);
			if (logDir.exists()) {
				// Only counts numbered files in the background; deletion happens in onPostExecute
				// on the thread that started the task.
				return getListFiles(new File(LOG_DIR)).size();
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// With the default limit of 100, a count of 99 returns here, while 100 deletes one
			// file and leaves 99.
			if (result < LOG_FILE_AMOUNT_LIMITATION) {
				return;
			}

			List<File> listOfLogs = getListFiles(new File(LOG_DIR));
			if (listOfLogs != null && listOfLogs.size() > 0) {
				sortFiles(listOfLogs);
			} else {
				return;
			}

			// Remove the oldest log file
			File oldestFile = listOfLogs.get(0);
			if (oldestFile.delete()) {
				Log.i("LogStorageMaintenance:",
						" LogStorageMaintenance Completed. The oldest log file is removed");
			} else {
				Log.i("LogStorageMaintenance:",
						" LogStorageMaintenance failed. Please check your log file directory.");
			}
		}
	}

	private static class LogTransmissionTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// With the switch off, the task ends as not completed and reads no files.
			if (!LOG_TRANSFER_SWITCH) {
				return false;
			}

			int postStatusCode = 0;

			List<File> listOfLogs = getListFiles(new File(LOG_DIR));

			if (listOfLogs == null || listOfLogs.size() == 0) {
				Log.i("LogTransmissionTask:", " No log file to transfer...");
				return true;
			}

			for (File file : listOfLogs) {
				if (file.length() > 0) {
					try {
						// Reading fails for the whole batch: on any exception the loop stops and
						// the remaining files wait for the next run.
						String[] stringFromFile = getStringFromFile(file);

						if (stringFromFile != null && stringFromFile.length == 2) {
							int criticalStatusCode = postLog(stringFromFile[0], DESTINATION_CRITICAL_API);
							int nonCriticalStatusCode = postLog(stringFromFile[1],
									DESTINATION_NON_CRITICAL_API);
							// Both posts returning 200 gives (200+200)/2 = 200 and the file is
							// deleted; 200 and 0 give 100, and two -1 results give -1, so the file
							// is kept.
							postStatusCode = (criticalStatusCode + nonCriticalStatusCode) / 2;
						}
					} catch (Exception e) {
						Log.e("LogTransmissionTask:", " LogTransmission failed...");
						return false;
					}

					if (postStatusCode == HttpURLConnection.HTTP_OK) {
						Log.i("LogTransmissionTask:", " To delete file -> " + file.getName());
						if (file.delete()) {
							Log.i("LogTransmissionTask:", " Deleted file -> " + file.getName());
						} else {
							Log.i("LogTransmissionTask:", " Failed to delete file -> "
									+ file.getName());
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("LogTransmissionTask:", " LogTransmissionTask Completed...");
			} else {
				Log.i("LogTransmissionTask:", " LogTransmissionTask Not Completed...");
			}
		}
	}

	private static class LogRotationTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Same path getLogger configured, provided the prefix and LOG_DIR have not changed
			// since.
			File fileToRotate = new File(LOG_DIR + File.separator + LOG_PREFIX + currentDate
					+ ".txt");

			if (!fileToRotate.exists() || fileToRotate.length() == 0) {
				Log.i("LogRotationTask:", " No log file to rotate...");
				return true;
			}

			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();

			// Named by the current time, with a name ending in "1" so getListFiles picks it up for
			// transmission.
			File fileToTransfer = new File(LOG_DIR + File.separator + ft.format(now) + ".txt.1");

			try {
				copy(fileToRotate, fileToTransfer);
				if (fileToRotate.delete()) {
					Log.i("LogRotationTask:", " Deleted file -> " + fileToRotate.getName());

					// Configuring again makes the appender start a new file at the original path
					// after the old one was deleted.
					logConfigurator.setFileName(LOG_DIR + File.separator + LOG_PREFIX
							+ currentDate + ".txt");
					logConfigurator.configure();
				} else {
					Log.i("LogRotationTask:", " Failed to delete file -> " + fileToRotate.getName());
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("LogRotationTask:", " LogRotation Task Completed...");
				// Sends the newly rotated copy right away instead of waiting for the transmission
				// timer.
				invokeTransmissionTask();
			} else {
				Log.i("LogRotationTask:", " LogRotation Task failed...");
			}
		}
	}

	private static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mDefaultUEH;

		public CustomExceptionHandler(Context context) {
			// Keeps the handler that was the default at construction; uncaughtException forwards
			// to it and restoreDefaultUEH installs it again.
			mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			mDefaultUEH.uncaughtException(t, e);
		}

		public void restoreDefaultUEH() {
			Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
		}
	}

}
