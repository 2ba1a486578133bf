/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class DashUtil {
    private DashUtil() {}

    public static DashManifest loadManifest(DataSource dataSource, Uri uri) throws IOException {
        try (InputStream in = dataSource.open(uri)) {
            return new DashManifestParser().parse(uri, in);
        }
    }

    /**
     * The DRM data of the period's first video representation (else its first representation
     * with any), as the manifest's ContentProtection elements give it; null when there is none.
     * The media files are placeholders, so no initialization segment is read.
     */
    public static DrmInitData loadDrmInitData(DataSource dataSource, Period period) throws IOException, InterruptedException {
        DrmInitData found = null;
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            if (adaptationSet.representations.isEmpty()) continue;
            DrmInitData drmInitData = adaptationSet.representations.get(0).format.drmInitData;
            if (drmInitData != null && adaptationSet.type == C.TRACK_TYPE_VIDEO) return drmInitData;
            // The library falls back only to the first audio representation; this stub takes the
            // first representation of any type that has DRM data, and never reads the dataSource
            // argument.
            if (found == null) found = drmInitData;
        }
        return found;
    }
}
