/*
 * Fetches a subtitle URL on AsyncTask's shared thread pool, parses the body with FormatSRT and
 * posts one outcome to the listener on the main thread: the caption list, or ERROR_LOAD for an
 * IOException and ERROR_PARSE for a FatalParsingException. Calls share nothing but the main-thread
 * Handler, so several loads may run at once and their results arrive in the order they finish.
 */
package com.pelmetro.inplay.subtitles;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelmetro.inplay.subtitles.converter.subtitleFile.FatalParsingException;
import com.pelmetro.inplay.subtitles.converter.subtitleFile.FormatSRT;
import com.pelmetro.inplay.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads an SRT file and parses it off the main thread, and hands the result back on it.
 */
public class SubtitleProcessor {
    public static final int ERROR_LOAD = 1;
    public static final int ERROR_PARSE = 2;

    private static final String TAG = "SubtitleProcessor";
    /**
     * Bound to the main Looper, so listener callbacks run on the UI thread whichever thread called
     * loadSubtitles.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void loadSubtitles(final String url, final LoadingResultListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<TimedTextElement> captions = null;
                int error = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // try-with-resources closes the stream before the finally disconnects, and
                    // disconnect also runs when reading or parsing throws.
                    try (InputStream in = connection.getInputStream()) {
                        captions = new FormatSRT().parseFile(url, in).captions;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "Failed to load " + url + ": " + e);
                    error = ERROR_LOAD;
                } catch (FatalParsingException e) {
                    LogUtils.e(TAG, "Failed to parse " + url + ": " + e.getMessage());
                    error = ERROR_PARSE;
                }
                // Copied into finals for the posted Runnable; a null list means failure, since a
                // parse that returns holds at least one caption.
                final List<TimedTextElement> result = captions;
                final int failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure(failure);
                        }
                    }
                });
            }
        });
    }
}
