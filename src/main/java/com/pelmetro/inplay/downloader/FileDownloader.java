/*
 * Starts downloads through the system DownloadManager, polls their progress on a Handler and
 * reacts to the completion broadcast. Each start enqueues a request into the app's external
 * Downloads directory and keeps the returned id in shared preferences under the target path. It
 * also records the id as the latest download in DownloadInfoPreferences and restarts the poll,
 * which broadcasts state and percent locally every 200 ms. Status checks and onReceive look only
 * at that latest recorded download. When it has succeeded, onReceive stores its local URI,
 * broadcasts the state and shows a notification that opens the launcher activity.
 */
package com.pelmetro.inplay.downloader;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelmetro.inplay.cwv.PelmetroCWVFragment;

import java.io.File;
import java.util.List;

public class FileDownloader extends BroadcastReceiver {

    /**
     * Action and extra keys shared by the progress and completion broadcasts; the state extra is a
     * DownloadManager status int, and progress is a whole percent.
     */
    public static final String LOG_TAG = "FileDownloader";
    public static final String DOWNLOADING_STATE = "downloading.state";
    public static final String DOWNLOADING_STATE_CHANGED = "downloading.state.changed";
    public static final String DOWNLOADING_PROGRESS = "downloading.state.progress";
    /**
     * One fixed id, so each completion notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 328419635;
    private DownloadInfoPreferences infoPreferences = new DownloadInfoPreferences();
    private DownloadManager downloadManager;
    private SharedPreferences preferences;
    private long downloadId;

    /**
     * Created without a Looper, so it binds to the looper of the constructing thread, where the
     * poll then runs; constructing it on a thread without a looper throws.
     */
    private Handler progressCheckHandler = new Handler();


    /** For the system, which creates the receiver declared in the manifest. */
    public FileDownloader() {}

    /**
     * Caches the manager and preferences that the startDownload overloads and deleteFile use, so
     * those methods need an instance made here; onReceive uses only its Context.
     */
    public FileDownloader(Context context) {
        downloadManager = getDownloadManager(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Resumes polling only when the latest recorded download is running or pending; status -1,
     * meaning no record or no row, starts nothing.
     */
    public void checkDownloadRunning(Context context) {
        int status = getDownloadStatus(context);
        if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            DownloadInfoPreferences.DownloadDto dto = infoPreferences.loadDownload(context);
            if (dto != null) {
                startProgressWatch(dto.id, getDownloadManager(context), context);
            }
        }
    }


    public long startDownload(Context context, String fileUrl) {
        Uri uri = Uri.parse(fileUrl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileUrl);

        String fileName = uri.getPath();
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

        long downloadCode = downloadManager.enqueue(request);

        // uri.getPath() already starts with '/', giving keys such as 'Download/a/b.wvm'; this path
        // is only a preferences key, not the absolute file location.
        final String downloadedFilePath = Environment.DIRECTORY_DOWNLOADS + uri.getPath();
        saveDownload(downloadedFilePath, downloadCode);

        // Replaces the latest-download record, so status checks and onReceive now follow this
        // download.
        infoPreferences.saveDownload(context, downloadCode, fileUrl);

        // Restarting the watch cancels any poll still running for an earlier download.
        startProgressWatch(downloadCode, downloadManager, context);

        return downloadCode;
    }


    // This method is used to start a file download from the internet
    public void startDownload(Context context, Uri fileUri) {
        // Same steps as the String overload, but the title is only the path and the id is not
        // returned.
        DownloadManager.Request request = new DownloadManager.Request(fileUri);
        request.setTitle(fileUri.getPath());

        // Saving into the app's external files directory
        String fileName = fileUri.getPath();
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

        long fileDownloadCode = downloadManager.enqueue(request);

        // Saving the file download reference in my preference for further checks
        final String downloadedFilePath = Environment.DIRECTORY_DOWNLOADS + fileUri.getPath();
        saveDownload(downloadedFilePath, fileDownloadCode);

        infoPreferences.saveDownload(context, fileDownloadCode, fileUri.toString());

        startProgressWatch(fileDownloadCode, downloadManager, context);
    }

    // This method is used to start file downloads which are stored in a list
    public void startDownload(Context context, List<String> filePathList) {

        // Each pass replaces the latest-download record and restarts the single poll. After the
        // loop, only the last entry is polled and checked in onReceive, while every entry stays
        // queued.
        for (int index = 0; index < filePathList.size(); index++) {
            Uri uri = Uri.parse(filePathList.get(index));
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Saving into the app's external files directory
            String fileName = uri.getPath();

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

            long fileDownloadCode = downloadManager.enqueue(request);

            // Saving the file download reference in my preference for further checks
            final String downloadedFilePath = Environment.DIRECTORY_DOWNLOADS + uri.getPath();
            saveDownload(downloadedFilePath, fileDownloadCode);
            infoPreferences.saveDownload(context, fileDownloadCode, filePathList.get(index));

            startProgressWatch(fileDownloadCode, downloadManager, context);
        }
    }

    /**
     * DownloadManager.remove cancels the download if it is running and deletes its file; the
     * preference records are left as they are.
     */
    public void deleteFile(long downloadId) {
        downloadManager.remove(downloadId);
    }

    private void stopDownload(Context context) {
        // Stops polling before removing the latest download, so no progress broadcast follows for
        // it.
        stopProgressWatch();
        DownloadInfoPreferences.DownloadDto dto = infoPreferences.loadDownload(context);
        if (dto != null) {
            final DownloadManager downloadManager = getDownloadManager(context);
            downloadManager.remove(dto.id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The status comes from the latest recorded download, not from the id carried by the
        // intent.
        if (isCompletedDownload(intent)) {
            // -1, or any status other than STATUS_SUCCESSFUL, ends here without a broadcast or
            // notification.
            int status = getDownloadStatus(context);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Cursor downloadedDataCursor = getDownloadedDataCursor(context);
                if (downloadedDataCursor != null) {
                    try {
                        if (downloadedDataCursor.moveToFirst()) {
                            String filePath = downloadedDataCursor.getString(downloadedDataCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            String uri = downloadedDataCursor.getString(downloadedDataCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The COLUMN_LOCAL_URI string is what gets stored as the downloaded
                            // path.
                            infoPreferences.saveDownloadFilePath(context, uri);

                            Intent completionIntent = new Intent();
                            completionIntent.setAction(DOWNLOADING_STATE_CHANGED);
                            completionIntent.putExtra(DOWNLOADING_STATE, status);
                            // Sent through context.sendBroadcast to global receivers, unlike the
                            // progress updates, which go only through LocalBroadcastManager.
                            context.sendBroadcast(completionIntent);

                            // new File(uri).getName() keeps the last path segment, so a URI ending
                            // in /a/b.wvm shows 'b.wvm' as the notification text.
                            showNotification(context, createNotification(context, new File(uri).getName(), "play.downloaded.video"));
                            // Ends the poll in case it has not already stopped at 100 percent.
                            stopProgressWatch();
                        }
                    } finally {
                        if (downloadedDataCursor != null) {
                            downloadedDataCursor.close();
                        }
                    }
                }
                if (downloadedDataCursor != null) {
                    downloadedDataCursor.close();
                }
            }
        }
    }

    private static void showNotification(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * DEFAULT_ALL turns on all defaults (sound, vibration, lights). FLAG_AUTO_CANCEL dismisses
     * the notification when it is tapped.
     */
    public static Notification createNotification(Context context, String contentText, String videoLocation) {
        // contentText serves as both ticker and body; videoLocation only travels in the tap
        // intent.
        PendingIntent contentIntent =
                getPendingIntent(context, videoLocation);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("DRM offline Player")
                .setTicker(contentText)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    private static PendingIntent getPendingIntent(Context context, String videoLocation) {
        // The app's launcher activity is opened; a fragment can't be started as an activity.
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mainIntent.putExtra("play.video", videoLocation);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds any parent activities declared for the launcher component ahead of it, so Back
        // leads through them.
        stackBuilder.addParentStack(mainIntent.getComponent());
        stackBuilder.addNextIntent(mainIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras on every call.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void stopProgressWatch() {
        // Remove all Handler callbacks and messages
        progressCheckHandler.removeCallbacksAndMessages(null);
    }

    // This method checks if the intent reports a finished download
    private boolean isCompletedDownload(Intent intent) {
        return DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction());
    }

    /**
     * Null when no download is recorded; callers close a non-null cursor.
     */
    private Cursor getDownloadedDataCursor(Context context) {
        DownloadManager downloadManager = getDownloadManager(context);

        DownloadInfoPreferences.DownloadDto dto = infoPreferences.loadDownload(context);
        Cursor downloadedDataCursor = null;
        if (dto != null) {
            downloadedDataCursor = downloadManager.query(getFilteredQuery(dto.id));
        }
        return downloadedDataCursor;
    }

    private DownloadManager.Query getFilteredQuery(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();

        // Set the filter condition on the query
        query.setFilterById(downloadId);

        return query;
    }


    /**
     * True only for a recorded download whose row is RUNNING or PENDING; no record, no row or any
     * other status gives false.
     */
    private boolean isDownloadRunning(Context context) {
        DownloadInfoPreferences.DownloadDto dto = infoPreferences.loadDownload(context);
        if (dto == null) {
            return false;
        }

        Cursor cursor = getDownloadManager(context).query(getFilteredQuery(dto.id));
        boolean isRunning = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        isRunning = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return isRunning;
    }

    private DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Runs first right away, then every 200 ms on progressCheckHandler, broadcasting status and
     * percentage locally until progress reaches 100.
     */
    private void startProgressWatch(long downloadCode, DownloadManager downloadManager, Context context) {
        // Clears earlier runs first, so only one poll chain runs on this handler.
        progressCheckHandler.removeCallbacksAndMessages(null);
        progressCheckHandler.post(new Runnable() {
            @Override
            public void run() {

                boolean isProcessing = true;
                int progress = 0;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadCode);

                // Each run makes a fresh query; a missing row sends nothing but still schedules
                // the next run.
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Multiplying by 100L before dividing keeps integer precision, e.g.
                            // 512 of 2048 bytes gives 51200 / 2048 = 25.
                            progress = (int) ((downloadedBytes * 100L) / totalBytes);

                            Intent intent = new Intent();
                            intent.setAction(DOWNLOADING_STATE_CHANGED);
                            // Reads the latest recorded download, which is downloadCode while this
                            // poll is the current one.
                            intent.putExtra(DOWNLOADING_STATE, getDownloadStatus(context));
                            intent.putExtra(DOWNLOADING_PROGRESS, progress);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            // The chain ends only at exactly 100; every other result schedules
                            // another run 200 ms later.
                            if (progress == 100) {
                                isProcessing = false;
                                cursor.close();
                            }

                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                if (isProcessing) {
                    progressCheckHandler.postDelayed(this, 200);
                } else {
                    progressCheckHandler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    /**
     * Returns a DownloadManager STATUS_* value, or -1 when no download is recorded or the manager
     * has no row for it.
     */
    private int getDownloadStatus(Context context) {
        int status = -1;
        Cursor downloadedDataCursor = getDownloadedDataCursor(context);
        if (downloadedDataCursor != null) {
            try {
                if (downloadedDataCursor.moveToFirst()) {
                    status = downloadedDataCursor.getInt(downloadedDataCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                if (downloadedDataCursor != null) {
                    downloadedDataCursor.close();
                }
            }
        }
        if (downloadedDataCursor != null) {
            downloadedDataCursor.close();
        }
        return status;
    }

    /**
     * Keys the id by the relative target path, so starting the same URL again overwrites it;
     * commit writes synchronously, unlike apply.
     */
    private void saveDownload(String downloadedFilePath, long fileDownloadCode) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putLong(downloadedFilePath, fileDownloadCode);
        prefEditor.commit();
    }
}
