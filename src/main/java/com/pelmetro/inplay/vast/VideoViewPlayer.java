/*
 * VideoView subclass that keeps a list of PlayerCallbacks and relays each MediaPlayer listener
 * event, and its own pause and resume, to all of them. Every dispatch loops over a copy of the
 * list, so a callback can remove itself mid-dispatch, as VideoPlayerController does on completion,
 * without a ConcurrentModificationException.
 */
package com.pelmetro.inplay.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * BasicVideoPlayer over a VideoView. Callbacks hear onPlay once the media is prepared and playing,
 * onPause/onResume when asked, onComplete at the end and onError when the media fails.
 */
public class VideoViewPlayer extends VideoView implements BasicVideoPlayer {

    private final List<PlayerCallback> playerCallbacks = new ArrayList<PlayerCallback>();

    public VideoViewPlayer(Context context) {
        super(context);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                for (PlayerCallback callback : new ArrayList<PlayerCallback>(playerCallbacks)) {
                    // Fires on every prepare, including a new prepare after the surface returns,
                    // so callbacks must drop repeats themselves.
                    callback.onPlay();
                }
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (PlayerCallback callback : new ArrayList<PlayerCallback>(playerCallbacks)) {
                    callback.onComplete();
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here, so VideoView does not go on to report completion as well.
                for (PlayerCallback callback : new ArrayList<PlayerCallback>(playerCallbacks)) {
                    callback.onError();
                }
                return true;
            }
        });
    }

    @Override
    public void play() {
        start();
    }

    @Override
    public void pause() {
        super.pause();
        for (PlayerCallback callback : new ArrayList<PlayerCallback>(playerCallbacks)) {
            callback.onPause();
        }
    }

    @Override
    public void resume() {
        // Overrides VideoView.resume, so the base behaviour is not used; this only starts playback
        // and then notifies.
        start();
        for (PlayerCallback callback : new ArrayList<PlayerCallback>(playerCallbacks)) {
            callback.onResume();
        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback playerCallback) {
        // Duplicates are kept and would each be notified; remove drops one occurrence per call.
        playerCallbacks.add(playerCallback);
    }

    @Override
    public void removePlayerCallback(PlayerCallback playerCallback) {
        playerCallbacks.remove(playerCallback);
    }

    /**
     * Shows a MediaController anchored to the view with this id (this player when there is none).
     */
    @Override
    public void enablePlaybackControls(int playbackControlsResourceId) {
        // Searched from the root view, so the anchor may sit anywhere in the window's hierarchy,
        // not only under this player.
        View anchor = getRootView().findViewById(playbackControlsResourceId);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(anchor != null ? anchor : this);
        setMediaController(mediaController);
    }

    @Override
    public void disablePlaybackControls() {
        // With a null controller VideoView shows no playback controls, so the user cannot seek or
        // pause the ad through them.
        setMediaController(null);
    }

    /**
     * The music stream's volume, in percent of its maximum.
     */
    @Override
    public int getVolume() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Integer percent, rounded down: a volume of 5 with a maximum of 15 gives 33.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
