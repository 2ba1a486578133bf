/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/** Loads the MPD; the first period's video, audio and text adaptation sets become the track groups. */
public final class DashMediaSource implements MediaSource {
    public static final class Factory {
        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri, Handler eventHandler, MediaSourceEventListener eventListener) {
            // The chunk source factory, handler and listener are dropped here, so this stub
            // fetches no segments and sends no events, unlike the library, which loads media
            // chunks through the chunk source factory and reports to the listener.
            return new DashMediaSource(manifestUri, manifestDataSourceFactory);
        }
    }

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;

    DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public LoadedMedia load() throws IOException {
        DashManifest manifest = DashUtil.loadManifest(manifestDataSourceFactory.createDataSource(), manifestUri);
        Period period = manifest.getPeriod(0);
        int[] trackTypes = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[trackTypes.length];
        for (int renderer = 0; renderer < trackTypes.length; renderer++) {
            List<TrackGroup> groups = new ArrayList<>();
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.type != trackTypes[renderer] || adaptationSet.representations.isEmpty()) continue;
                Format[] formats = new Format[adaptationSet.representations.size()];
                for (int i = 0; i < formats.length; i++) formats[i] = adaptationSet.representations.get(i).format;
                groups.add(new TrackGroup(formats));
            }
            rendererTrackGroups[renderer] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        }
        DrmInitData drmInitData;
        try {
            drmInitData = DashUtil.loadDrmInitData(manifestDataSourceFactory.createDataSource(), period);
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
        // Unlike the library, whose DASH window is seekable even for live streams, this stub makes
        // live content, or a static MPD without a known duration, unseekable, and gives live
        // content an unknown duration.
        boolean seekable = !manifest.dynamic && manifest.durationMs != C.TIME_UNSET;
        return new LoadedMedia(manifest, manifest.dynamic ? C.TIME_UNSET : manifest.durationMs, seekable,
                rendererTrackGroups, drmInitData);
    }
}
