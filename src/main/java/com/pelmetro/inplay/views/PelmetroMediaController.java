/*
 * Extends the platform MediaController with optional closed-caption and audio image buttons pinned
 * to the top right, and reports show and hide transitions to a listener. The buttons are built and
 * added only inside setAnchorView, from the show flags and click listeners held at that moment. So
 * callers set listeners and call showCCView/showAudioView first, then attach the anchor. show and
 * hide pass through to the base class only when the showing state actually changes, so the
 * listener hears one callback per transition.
 */
package com.pelmetro.inplay.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.pelmetro.inplay.utils.ResUtils;

public class PelmetroMediaController extends MediaController {

    public interface IControlsVisibilityChangeListener {
        void onVisibilityChanged(boolean isShowing);
    }

    private ImageButton mPauseBtn;
    private ImageButton mSubsBtn;
    private ImageButton mAudioBtn;
    private View.OnClickListener mOnSubsClickListener;
    private View.OnClickListener mOnAudioClickListener;
    private IControlsVisibilityChangeListener mVisibilityListener;

    private Handler mDelayedHandler = new Handler();

    /**
     * Boxed so it can hold a third, unset state besides true and false.
     */
    private Boolean mLastWasVisible = null;

    private boolean mShowCC = false;
    private boolean mShowAudio = false;
    /**
     * Delay used by hideAfterTimeout; zero or a negative value posts no hide at all.
     */
    private int showTimeoutMs = 3000;
    private long hideAtMs;

    public PelmetroMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before any listener can be set, so no visibility callback comes from construction.
        this.hide();
    }

    public PelmetroMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        this.hide();
    }

    public PelmetroMediaController(Context context) {
        super(context);
        this.hide();
    }

    public void setListeners(
            final OnClickListener onSubsClickListener,
            IControlsVisibilityChangeListener visibilityListener
    ) {
        mOnSubsClickListener = onSubsClickListener;
        mVisibilityListener = visibilityListener;
    }

    /**
     * Sets the audio listener on top of the two-argument form; the two-argument form leaves an
     * earlier audio listener in place.
     */
    public void setListeners(
            final OnClickListener onSubsClickListener,
            IControlsVisibilityChangeListener visibilityListener,
            final OnClickListener onAudioClickListener
    ) {
        setListeners(onSubsClickListener, visibilityListener);
        mOnAudioClickListener = onAudioClickListener;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // The CC button goes at the top right, the audio button 80 px left of it
        FrameLayout.LayoutParams ccButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ccButtonParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;

        FrameLayout.LayoutParams audioButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        audioButtonParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
        audioButtonParams.rightMargin = 80;
        // The CC button is added first, so when both show, the audio button's requestFocus runs
        // last and it ends up holding focus.
        if (mShowCC) addView(makeCCView(), ccButtonParams);
        if (mShowAudio) addView(makeAudioView(), audioButtonParams);
    }

    /**
     * The listener is captured here, so changing it after setAnchorView does not reach an existing
     * button.
     */
    protected View makeCCView() {
        mSubsBtn = new ImageButton(getContext());
        // Resource id 0 clears the default button background, leaving only the icon.
        mSubsBtn.setBackgroundResource(0);
        mSubsBtn.setImageResource(ResUtils.getResourceDrawable(getContext(), "int_ic_cc"));
        mSubsBtn.setOnClickListener(mOnSubsClickListener);
        mSubsBtn.requestFocus();

        return mSubsBtn;
    }

    protected View makeAudioView() {
        mAudioBtn = new ImageButton(getContext());
        mAudioBtn.setBackgroundResource(0);
        mAudioBtn.setImageResource(ResUtils.getResourceDrawable(getContext(), "int_ic_a"));
        mAudioBtn.setOnClickListener(mOnAudioClickListener);
        mAudioBtn.requestFocus();

        return mAudioBtn;
    }

    /**
     * Read only in setAnchorView, so a change takes effect the next time the anchor is set.
     */
    public void showCCView(boolean show) {
        mShowCC = show;
    }

    public void showAudioView(boolean show) {
        mShowAudio = show;
    }

    public void setShowTimeoutMs(int value) {
        showTimeoutMs = value;
    }

    @Override
    public void show() {
        if (!super.isShowing()) {
            super.show();
            if (mVisibilityListener != null) mVisibilityListener.onVisibilityChanged(true);
        }
    }

    @Override
    public void hide() {
        // Also cancels any pending delayed hide, so a timer started earlier cannot fire after
        // this.
        if (super.isShowing()) {
            super.hide();
            removeCallbacks(hideAction);
            if (mVisibilityListener != null) mVisibilityListener.onVisibilityChanged(false);
        }
    }

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            PelmetroMediaController.this.hide();
        }
    };

    /**
     * Each call restarts the timer: with 3000 ms, the controls hide 3 s after the latest call. It
     * calls super.show(), bypassing the override, so no visibility callback is sent on showing,
     * though the later hide() sends one.
     */
    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        super.show();
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

}
