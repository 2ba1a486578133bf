/*
 * Stand-in for the system's download service behind android.app.DownloadManager, which Robolectric
 * does not run (its own shadow never downloads): each enqueued request is fetched from its URI into
 * its destination on a worker thread, at a bounded rate as over a network (so that progress shows
 * on loopback); query() reports id, status, sizes and URIs as the real
 * service does; completion is broadcast as ACTION_DOWNLOAD_COMPLETE with the id on the main thread.
 * Active for the app through robolectric.properties.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class DownloadServiceShadow {

    /** Bytes a chunk, one chunk every CHUNK_MS: 3.2 KB/s. */
    private static final int CHUNK = 64;
    private static final long CHUNK_MS = 20;

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download-service");
        t.setDaemon(true);
        return t;
    });

    private static final class Download {
        final long id;
        final Uri uri;
        final Uri destination;
        final CharSequence title;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long soFar;

        Download(long id, Uri uri, Uri destination, CharSequence title) {
            this.id = id;
            this.uri = uri;
            this.destination = destination;
            this.title = title;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Only the URI, destination and title are read from the request. Headers set with
        // addRequestHeader and the allowed network types are ignored, unlike DownloadManager,
        // which sends those headers and waits for an allowed network.
        final Download download = new Download(nextId.getAndIncrement(),
                ReflectionHelpers.<Uri>getField(request, "mUri"),
                ReflectionHelpers.<Uri>getField(request, "mDestinationUri"),
                ReflectionHelpers.<CharSequence>getField(request, "mTitle"));
        downloads.put(download.id, download);
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(() -> {
            fetch(download);
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id);
            done.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(done));
        });
        return download.id;
    }

    private static void fetch(Download download) {
        download.status = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.uri.toString()).openConnection();
            // Any answer other than 200 fails at once, and so does any exception below. The real
            // service pauses and retries failures it takes as temporary before it gives up.
            if (connection.getResponseCode() != 200) {
                download.reason = connection.getResponseCode();
                download.status = DownloadManager.STATUS_FAILED;
                return;
            }
            download.total = connection.getContentLengthLong();
            File file = file(download);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[CHUNK];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // Like the service's database row: the last bytes and the status change together.
                    synchronized (download) {
                        download.soFar += n;
                        if (download.soFar == download.total)
                            download.status = DownloadManager.STATUS_SUCCESSFUL;
                    }
                    TimeUnit.MILLISECONDS.sleep(CHUNK_MS);
                }
            }
            synchronized (download) {
                download.total = download.soFar;
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            download.reason = DownloadManager.ERROR_UNKNOWN;
            download.status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is read. A status filter set with setFilterByStatus is ignored, so
        // every listed download is returned whatever its status, unlike DownloadManager, which
        // honors that filter.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_LOCAL_FILENAME});
        for (Download d : downloads.values()) {
            if (ids != null && !contains(ids, d.id))
                continue;
            synchronized (d) {
                cursor.addRow(new Object[] {d.id, d.title, d.uri.toString(), d.status, d.reason, d.total,
                        d.soFar, Uri.fromFile(file(d)).toString(), file(d).getPath()});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download d = downloads.remove(id);
            if (d != null) {
                file(d).delete();
                removed++;
            }
        }
        return removed;
    }

    /** The destination's file, its path normalized as the service stores it. */
    private static File file(Download download) {
        return new File(download.destination.getPath());
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids)
            if (each == id) return true;
        return false;
    }
}
