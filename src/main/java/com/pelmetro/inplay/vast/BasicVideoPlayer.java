/*
 * Defines a minimal video player contract: transport control, position and duration, source and
 * control-bar setup, volume, and registration of callbacks that receive playback events such as
 * completion, error, play, resume and pause.
 */
package com.pelmetro.inplay.vast;

public interface BasicVideoPlayer
{

    public void play();

    public void pause();

    public void resume();

    public void seekTo(int newSeekPositionMs);

    public void stopPlayback();

    public void addPlayerCallback(BasicVideoPlayer.PlayerCallback playerCallback);

    public int getDuration();

    public int getCurrentPosition();

    public void setVideoPath(String url);

    public void enablePlaybackControls(int playbackControlsResourceId);

    public void disablePlaybackControls();

    public int getVolume();

    public void removePlayerCallback(PlayerCallback playerCallback);

    interface PlayerCallback
    {
        public void onComplete();

        public void onError();

        public void onPlay();

        public void onResume();

        public void onPause();
    }
}
