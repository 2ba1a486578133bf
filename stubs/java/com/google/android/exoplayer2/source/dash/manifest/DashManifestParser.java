/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class DashManifestParser {
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        return null;
    }
}
