/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Returns a stream from open, not a length.
 */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the data the URI names. */
    InputStream open(Uri uri) throws IOException;
}
