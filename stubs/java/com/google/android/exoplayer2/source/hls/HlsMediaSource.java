/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the playlist: a master playlist gives the variants (video), its EXT-X-MEDIA audio and
 * subtitle renditions, and the first variant's media playlist, whose EXTINFs give the duration
 * (unknown, and not seekable, without EXT-X-ENDLIST).
 */
public final class HlsMediaSource implements MediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler, MediaSourceEventListener eventListener) {
            // The handler and listener are dropped, so no load events are reported; the library's
            // factory registers the listener with the handler.
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Uri playlistUri;
    private final DataSource.Factory dataSourceFactory;

    HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public LoadedMedia load() throws IOException {
        // Fetches synchronously on the calling thread, where the library loads playlists on its
        // own loader thread and refreshes live ones.
        List<String> lines = read(playlistUri);
        List<TrackGroup> video = new ArrayList<>();
        List<TrackGroup> audio = new ArrayList<>();
        List<TrackGroup> text = new ArrayList<>();
        String mediaPlaylist = null;
        String streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                Format format = new Format(attribute(line, "GROUP-ID"), attribute(line, "NAME"), null, null, null,
                        Format.NO_VALUE, attribute(line, "LANGUAGE"),
                        attribute(line, "URI") == null ? null : resolve(playlistUri.toString(), attribute(line, "URI")), null);
                if ("AUDIO".equals(type)) audio.add(new TrackGroup(format));
                else if ("SUBTITLES".equals(type)) text.add(new TrackGroup(format));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                String url = resolve(playlistUri.toString(), line);
                String bandwidth = attribute(streamInf, "BANDWIDTH");
                video.add(new TrackGroup(new Format(String.valueOf(video.size()), null, null, null, attribute(streamInf, "CODECS"),
                        bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth), null, url, null)));
                if (mediaPlaylist == null) mediaPlaylist = url;
                streamInf = null;
            }
        }
        if (mediaPlaylist != null) {
            lines = read(Uri.parse(mediaPlaylist));
        }
        double seconds = 0;
        boolean ended = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        // Without EXT-X-ENDLIST the duration is unset and the media is marked not seekable; the
        // library's live window stays seekable.
        long durationMs = ended ? Math.round(seconds * 1000) : C.TIME_UNSET;
        return new LoadedMedia(null, durationMs, ended, new TrackGroupArray[] {
                new TrackGroupArray(video.toArray(new TrackGroup[0])), new TrackGroupArray(audio.toArray(new TrackGroup[0])),
                new TrackGroupArray(text.toArray(new TrackGroup[0]))}, null);
    }

    private List<String> read(Uri uri) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) lines.add(line.trim());
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        return lines;
    }

    private static String attribute(String line, String name) {
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) {
                String value = matcher.group(2);
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static String resolve(String base, String reference) {
        return URI.create(base).resolve(reference).toString();
    }
}
