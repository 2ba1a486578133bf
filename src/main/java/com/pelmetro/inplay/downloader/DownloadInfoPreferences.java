/*
 * Remembers a single download, its DownloadManager id and source URL, in the default shared
 * preferences. It rebuilds the record together with the local URI that the manager reports for
 * that id. Each saveDownload overwrites the previous values, so only the latest download is kept.
 */
package com.pelmetro.inplay.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

public class DownloadInfoPreferences {
    private static final String DOWNLOAD_ID = "DRM_PLAYER_DOWNLOAD_ID";
    private static final String DOWNLOAD_URL = "DRM_PLAYER_DOWNLOAD_URL";
    private static final String DOWNLOADED_FILE_PATH = "DRM_PLAYER_DOWNLOAD_FILE_PATH";

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveDownload(Context context, long downloadId, String url) {
        getPreferences(context).edit()
                .putLong(DOWNLOAD_ID, downloadId)
                .putString(DOWNLOAD_URL, url)
                .apply();
    }

    @Nullable
    public DownloadDto loadDownload(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Id 0 stands for no saved record and makes the method return null, though the manager is
        // still queried first.
        long id = preferences.getLong(DOWNLOAD_ID, 0);
        String url = preferences.getString(DOWNLOAD_URL, null);

        // Stays empty rather than null when the cursor is null or has no row, for example after
        // the download was removed from the manager.
        String downloadFilePath = "";

        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        final DownloadManager.Query query = new DownloadManager.Query();
        final Cursor downloadedDataCursor = dm.query(query.setFilterById(id));

        if (downloadedDataCursor != null) {
            if (downloadedDataCursor.moveToFirst()) {
                downloadFilePath = downloadedDataCursor.getString(downloadedDataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            }
            downloadedDataCursor.close();
        }

        if (id != 0) {
            return new DownloadDto(id, url, downloadFilePath);
        } else {
            return null;
        }
    }

    /**
     * A non-static inner class, so an instance can only be created through an enclosing
     * DownloadInfoPreferences.
     */
    public class DownloadDto {
        public final long id;
        public final String url;
        public final String downloadedFilePath;

        public DownloadDto(long id, String url, String downloadedFilePath) {
            this.id = id;
            this.url = url;
            this.downloadedFilePath = downloadedFilePath;
        }
    }

    /**
     * Kept under its own key, apart from the id and URL written by saveDownload, and applied
     * asynchronously.
     */
    public void saveDownloadFilePath(Context context, String downloadedFilePath) {
        getPreferences(context).edit().putString(DOWNLOADED_FILE_PATH, downloadedFilePath).apply();
    }
}
