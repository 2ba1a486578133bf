/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads the SmoothStreamingMedia manifest; its Duration (in TimeScale units, default 10 MHz) gives the duration. */
public final class SsMediaSource implements MediaSource {
    public static final class Factory {
        private final SsChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(SsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public SsMediaSource createMediaSource(Uri manifestUri, Handler eventHandler, MediaSourceEventListener eventListener) {
            // The chunk source factory, handler and listener are all dropped, so no events are
            // reported.
            return new SsMediaSource(manifestUri, manifestDataSourceFactory);
        }
    }

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;

    SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public LoadedMedia load() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = manifestDataSourceFactory.createDataSource().open(manifestUri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        Matcher root = Pattern.compile("<SmoothStreamingMedia([^>]*)>").matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
        if (!root.find()) throw new IOException("Not a Smooth Streaming manifest: " + manifestUri);
        String duration = attribute(root.group(1), "Duration");
        String timeScale = attribute(root.group(1), "TimeScale");
        boolean live = "TRUE".equalsIgnoreCase(attribute(root.group(1), "IsLive"));
        long durationMs = live || duration == null ? C.TIME_UNSET
                : Long.parseLong(duration) * 1000 / (timeScale == null ? 10000000L : Long.parseLong(timeScale));
        // All three groups are empty, where the library exposes the manifest's stream elements; a
        // live manifest is also marked not seekable, though the library's live window is seekable.
        return new LoadedMedia(null, durationMs, durationMs != C.TIME_UNSET,
                new TrackGroupArray[] {TrackGroupArray.EMPTY, TrackGroupArray.EMPTY, TrackGroupArray.EMPTY}, null);
    }

    private static String attribute(String attributes, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return matcher.find() ? matcher.group(1) : null;
    }
}
