/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine: prepare loads what the media source names on a thread of its own (and the keys,
 * for DRM content, through the renderers factory's session manager), then reports
 * STATE_BUFFERING and STATE_READY, or the error, to the listeners on the thread that made the
 * player. The position runs with SystemClock while ready and playWhenReady; at the duration the
 * state becomes STATE_ENDED. What is buffered reaches the load control's max buffer past the
 * position.
 */
public class SimpleExoPlayer implements Player {
    public static final int DISCONTINUITY_REASON_SEEK = 1;

    private final DefaultRenderersFactory renderersFactory;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_READY && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
                anchor();
                setState(STATE_ENDED);
            } else {
                scheduleEndCheck();
            }
        }
    };
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private long anchorRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private Timeline timeline;
    private Object manifest;
    private int generation;
    private boolean reporting;

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        this.renderersFactory = renderersFactory instanceof DefaultRenderersFactory ? (DefaultRenderersFactory) renderersFactory : null;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * These three bodies are empty, so the outputs and debug listeners are never called. ExoPlayer
     * forwards metadata and renderer events to them.
     */
    public void addMetadataOutput(MetadataOutput output) {}

    public void addAudioDebugListener(AudioRendererEventListener listener) {}

    public void addVideoDebugListener(VideoRendererEventListener listener) {}

    /**
     * Gets everything from one blocking mediaSource.load() on a new thread. ExoPlayer instead
     * prepares the source on its playback thread and feeds renderers that decode samples.
     */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int loading = ++generation;
        handler.removeCallbacks(endCheck);
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            timeline = null;
            manifest = null;
            durationMs = C.TIME_UNSET;
        }
        setState(STATE_BUFFERING);
        final DrmSessionManager<?> drmSessionManager = renderersFactory == null ? null : renderersFactory.drmSessionManager;
        new Thread("standin-player-loader") {
            @Override
            public void run() {
                try {
                    final LoadedMedia media = mediaSource.load();
                    if (media.drmInitData != null && drmSessionManager == null) {
                        fail(loading, new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER,
                                new IllegalStateException("Media requires a DrmSessionManager")));
                        return;
                    }
                    // As in a real player, the renderers ask for keys once the player's thread has
                    // taken the loaded media in, on a thread of the session's own.
                    post(loading, new Runnable() {
                        @Override
                        public void run() {
                            if (media.drmInitData == null) {
                                onLoaded(media);
                            } else {
                                acquireKeys(loading, drmSessionManager, media);
                            }
                        }
                    });
                } catch (IOException e) {
                    fail(loading, new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
                } catch (RuntimeException e) {
                    fail(loading, new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
                }
            }
        }.start();
    }

    private void acquireKeys(final int loading, final DrmSessionManager<?> drmSessionManager, final LoadedMedia media) {
        new Thread("standin-drm-session") {
            @Override
            public void run() {
                try {
                    drmSessionManager.acquireKeys(media.drmInitData);
                    post(loading, new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(media);
                        }
                    });
                } catch (DrmSession.DrmSessionException e) {
                    fail(loading, new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, e));
                } catch (RuntimeException e) {
                    fail(loading, new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
                }
            }
        }.start();
    }

    private void onLoaded(LoadedMedia media) {
        manifest = media.manifest;
        durationMs = media.durationMs;
        timeline = new Timeline(media.seekable, media.durationMs);
        positionMs = clamp(positionMs);
        TrackSelectionArray selections = trackSelector.selectTracks(media.rendererTrackGroups);
        List<TrackGroup> all = new ArrayList<>();
        for (TrackGroupArray groups : media.rendererTrackGroups) {
            for (int i = 0; i < groups.length; i++) all.add(groups.get(i));
        }
        TrackGroupArray trackGroups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
        anchor();
        setState(STATE_READY);
    }

    private void fail(int loading, final ExoPlaybackException error) {
        post(loading, new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
                setState(STATE_IDLE);
            }
        });
    }

    /** Runs the task on the player's thread unless a later prepare or release came first. */
    private void post(final int loading, final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loading == generation) task.run();
            }
        });
    }

    private void setState(int state) {
        if (state == playbackState) return;
        playbackState = state;
        notifyState();
        scheduleEndCheck();
    }

    /**
     * As with a real player, whose position is a snapshot its thread posts, listeners read the
     * position of the change itself; it runs on from when they are done.
     */
    private void notifyState() {
        anchor();
        boolean wasReporting = reporting;
        reporting = true;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        reporting = wasReporting;
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (playbackState == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    /** Fixes the running position as the new starting point. */
    private void anchor() {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private long clamp(long position) {
        long clamped = Math.max(0, position);
        return durationMs == C.TIME_UNSET ? clamped : Math.min(clamped, durationMs);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        anchor();
        this.playWhenReady = playWhenReady;
        notifyState();
        scheduleEndCheck();
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        // The windowIndex is ignored, and C.TIME_UNSET goes to 0 rather than to the window's
        // default position as in ExoPlayer.
        this.positionMs = clamp(positionMs == C.TIME_UNSET ? 0 : positionMs);
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && durationMs != C.TIME_UNSET && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
    }

    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, 0);
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playbackState == STATE_READY && playWhenReady && !reporting) {
            // The position is wall-clock time since the anchor, not what renderers have actually
            // played.
            position += SystemClock.elapsedRealtime() - anchorRealtimeMs;
        }
        return clamp(position);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Buffered up to the load control's max buffer past the position, as a percentage of the duration. */
    public int getBufferedPercentage() {
        if (durationMs == C.TIME_UNSET || durationMs == 0) return 0;
        long position = getCurrentPosition();
        long buffered = playbackState == STATE_READY || playbackState == STATE_ENDED
                ? Math.min(durationMs, position + loadControl.getMaxBufferMs()) : position;
        return (int) (buffered * 100 / durationMs);
    }

    /**
     * Always 0, since there is one window here; ExoPlayer returns the index of the playing window.
     */
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** Null until the media is loaded. */
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public Object getCurrentManifest() {
        return manifest;
    }

    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        anchor();
        playbackState = STATE_IDLE;
        listeners.clear();
    }
}
