/*
 * Declares callbacks only: durations come in milliseconds, and errors as a numeric code plus a
 * description.
 */
package com.pelmetro.inplay;

/**
 * Playback events that a player fragment reports to its host.
 */
public interface StatusListener {

    void onVideoFinished();

    void onError(int errorCode, String errorDesc);

    void onDurationPlayed(long durationMs);

    void onPlayerReady();
}
