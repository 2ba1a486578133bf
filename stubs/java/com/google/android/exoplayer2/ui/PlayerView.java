/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

/**
 * A FrameLayout that keeps its XML children and adds its own subtitle view and controller (the
 * fork's audio, subtitle and subtitle-setting buttons) in code. A touch shows or hides the
 * controller and tells the visibility listener.
 */
public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private final PlayerControlView controller;
    private final Button audioButton;
    private final Button subtitleButton;
    private final Button subtitleSettingButton;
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
        audioButton = button(context, "Audio");
        subtitleButton = button(context, "CC");
        subtitleSettingButton = button(context, "Aa");
        controller.setVisibility(GONE);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(controller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    private Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        controller.addView(button);
        return button;
    }

    public void setPlayer(Player player) {
        this.player = player;
        // Once shown, the controller stays until a touch or a setter hides it; the library's
        // PlayerView also hides it after a timeout while playing.
        setControllerVisible(useController && player != null);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        // The preparer is only stored; the library passes it to the controller, whose play button
        // calls it to prepare again.
        this.playbackPreparer = playbackPreparer;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        // Turning the controller on here also shows it when a player is set; the library's
        // setUseController(true) leaves it hidden.
        setControllerVisible(useController && player != null);
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        setControllerVisible(controller.getVisibility() != VISIBLE);
        return true;
    }

    private void setControllerVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        if (controller.getVisibility() == visibility) return;
        controller.setVisibility(visibility);
        if (visibilityListener != null) visibilityListener.onVisibilityChange(visibility);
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

    /** Subtitle text size as a scale of the default (1 = 100 %). */
    public void setTextSizeByScale(float scale) {
        subtitleView.setFractionalTextSize(scale);
    }
}
