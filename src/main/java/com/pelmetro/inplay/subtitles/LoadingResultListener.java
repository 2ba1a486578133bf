/*
 * Callbacks for an asynchronous subtitle load: a successful load delivers the timed captions, a
 * failed one a numeric error code.
 */
package com.pelmetro.inplay.subtitles;

import java.util.List;

/**
 * Result of SubtitleProcessor.loadSubtitles, called on the main thread.
 */
public interface LoadingResultListener {
    void onSuccess(List<TimedTextElement> captions);

    /**
     * @param error SubtitleProcessor.ERROR_LOAD or SubtitleProcessor.ERROR_PARSE
     */
    void onFailure(int error);
}
