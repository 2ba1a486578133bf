/*
 * All work runs through a main-looper Handler. start posts a Runnable that reads the VideoView's
 * position, picks the first caption whose offset-shifted range covers it, and reposts itself every
 * 100 ms until stop removes it. setCaptions only stores its arguments, so new captions take effect
 * on the next tick without a restart. init and setCaptions must both come before start, since each
 * tick uses the TextView and the VideoView.
 */
package com.pelmetro.inplay.subtitles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

/**
 * Shows, while started, the caption whose time covers the VideoView's position, checked every
 * UPDATE_INTERVAL_MS. init must be called first with the layout of the caption's TextView.
 */
public class IdeaSubtitleView extends FrameLayout implements ISubtitleView {
    private static final int UPDATE_INTERVAL_MS = 100;

    private TextView mTextView;
    private List<TimedTextElement> mCaptions;
    private int mOffset;
    private VideoView mVideoView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            showCaptionAt(mVideoView.getCurrentPosition());
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public IdeaSubtitleView(Context context) {
        super(context);
    }

    public IdeaSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int layoutId) {
        removeAllViews();
        mTextView = (TextView) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(mTextView);
    }

    @Override
    public void setCaptions(List<TimedTextElement> captions, int offset, VideoView videoView) {
        mCaptions = captions;
        mOffset = offset;
        mVideoView = videoView;
    }

    /**
     * Does nothing until captions are set.
     */
    @Override
    public void start() {
        // Removing first means repeated start calls never run two loops at once.
        mHandler.removeCallbacks(mUpdate);
        if (mCaptions != null) {
            mHandler.post(mUpdate);
        }
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mUpdate);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // GONE also frees the view's layout space; stop is still needed to end the polling.
        setVisibility(enabled ? VISIBLE : GONE);
    }

    private void showCaptionAt(int positionMs) {
        String text = null;
        for (TimedTextElement caption : mCaptions) {
            // The offset shifts both ends, and the end is exclusive. Example: a caption at
            // 1000–3000 with offset 500 shows from 1500 up to 3499 ms.
            if (caption.start + mOffset <= positionMs && positionMs < caption.end + mOffset) {
                text = caption.text;
                break;
            }
        }
        mTextView.setText(text);
        // With no caption at the position, the text is cleared and the TextView is hidden with
        // INVISIBLE, which keeps its layout size.
        mTextView.setVisibility(text == null ? INVISIBLE : VISIBLE);
    }
}
