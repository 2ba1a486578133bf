/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

/**
 * A FrameLayout that keeps its XML children and adds its own subtitle view and controller
 * (audio, subtitle and subtitle-setting buttons) in code.
 */
public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private final PlayerControlView controller;
    private final View audioButton;
    private final View subtitleButton;
    private final View subtitleSettingButton;
    private Player player;
    private PlaybackPreparer playbackPreparer;
    private PlayerControlView.VisibilityListener visibilityListener;
    private boolean useController = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        controller = new PlayerControlView(context);
        audioButton = new View(context);
        subtitleButton = new View(context);
        subtitleSettingButton = new View(context);
        controller.addView(audioButton);
        controller.addView(subtitleButton);
        controller.addView(subtitleSettingButton);
        addView(subtitleView);
        addView(controller);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public View getAudioButton() {
        return audioButton;
    }

    public View getSubtitleButton() {
        return subtitleButton;
    }

    public View getSubtitleSettingButton() {
        return subtitleSettingButton;
    }

    public void setTextSizeByScale(float scale) {
        subtitleView.setFractionalTextSize(scale);
    }
}
