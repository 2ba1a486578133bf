/*
 * A vertical LinearLayout that adds its own SeekBar below the inflated preview child and drives it
 * from the enclosing PlayerView's Player. Once attached, it finds that PlayerView by walking up
 * its parents and starts a repeating poll that copies duration and position into the bar unless
 * the user is dragging. The scrubbing flag ties together the poll, the SeekBar callbacks and the
 * placement of the preview. Releasing the thumb seeks the player, and dispatchDraw paints ad
 * markers using the same time-to-pixel mapping as the preview.
 */
package com.pelmetro.inplay.sceneSeek.previewseekbar.previewplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelmetro.inplay.sceneSeek.previewseekbar.base.PreviewLoader;

/**
 * A time bar for a PlayerView: placed inside it, it shows the player's position and duration,
 * seeks the player where the user lets go of it, and marks the ad groups on it. Its child from
 * the layout is the preview frame, shown above the bar while the user scrubs with the preview
 * enabled; the PreviewLoader fills it for the position.
 */
public class PreviewTimeBarLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Polling period: the shown position can lag the player by up to this many milliseconds.
     */
    private static final long UPDATE_INTERVAL_MS = 200;

    private final SeekBar seekBar;
    private final Paint adMarkerPaint = new Paint();
    private final Paint playedAdMarkerPaint = new Paint();
    /**
     * 4 dp converted to pixels with the screen density; for example, 8 px at density 2.
     */
    private final float adMarkerSize;

    private View previewView;
    private PreviewLoader previewLoader;
    private boolean previewEnabled;
    private boolean scrubbing;
    private PlayerView playerView;

    /**
     * Always the same length: setAdGroupTimesMs replaces both arrays together, and dispatchDraw
     * indexes adGroupPlayed by position in adGroupTimesMs.
     */
    private long[] adGroupTimesMs = new long[0];
    private boolean[] adGroupPlayed = new boolean[0];

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            Player player = playerView == null ? null : playerView.getPlayer();
            // While scrubbing, the poll leaves the bar alone so the thumb is not pulled back to
            // the playing position.
            if (player != null && !scrubbing) {
                long duration = player.getDuration();
                // An unknown (C.TIME_UNSET) or zero duration is skipped. Max changes only when the
                // duration differs, and the redraw moves the ad markers, which depend on max.
                if (duration > 0 && duration != seekBar.getMax()) {
                    seekBar.setMax((int) duration);
                    invalidate();
                }
                seekBar.setProgress((int) player.getCurrentPosition());
            }
            // Reposted on every run, even before a player exists, so a player set later is picked
            // up; only onDetachedFromWindow ends the loop.
            postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public PreviewTimeBarLayout(Context context) {
        this(context, null);
    }

    public PreviewTimeBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        seekBar = new SeekBar(context);
        // Max stays 0 until a duration is known, and dispatchDraw returns early until then.
        seekBar.setMax(0);
        seekBar.setOnSeekBarChangeListener(this);
        adMarkerPaint.setColor(0xFFFFCC00);
        playedAdMarkerPaint.setColor(0x66FFCC00);
        adMarkerSize = 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child from the layout is the preview frame; the bar goes below it.
        previewView = getChildCount() > 0 ? getChildAt(0) : null;
        // Added after the inflated child so it sits below the preview; this is the only place the
        // bar is added, so the layout must be inflated from XML for the bar to appear.
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the nearest PlayerView ancestor. When none is found, playerView is left as it was,
        // and with null the poll and the seek do nothing.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PlayerView) {
                playerView = (PlayerView) parent;
                break;
            }
        }
        // Starts the poll loop; the removal on detach stops it, so each attachment runs one loop.
        post(updateProgressAction);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updateProgressAction);
        super.onDetachedFromWindow();
    }

    public void enablePreview(boolean enabled) {
        previewEnabled = enabled;
        // Disabling hides the frame at once; enabling shows nothing until the next drag moves the
        // thumb.
        if (!enabled && previewView != null) {
            previewView.setVisibility(INVISIBLE);
        }
    }

    public void setPreviewLoader(PreviewLoader previewLoader) {
        this.previewLoader = previewLoader;
    }

    /** Marks the ad groups at the given times (milliseconds of the content) on the bar. */
    public void setAdGroupTimesMs(long[] adGroupTimesMs, boolean[] adGroupPlayed, int adGroupCount) {
        // Copies the arrays, so later changes to the caller's arrays do not move markers; only the
        // first adGroupCount entries are used, and a count of 0 clears the markers.
        this.adGroupTimesMs = new long[adGroupCount];
        this.adGroupPlayed = new boolean[adGroupCount];
        if (adGroupCount > 0) {
            System.arraycopy(adGroupTimesMs, 0, this.adGroupTimesMs, 0, adGroupCount);
            System.arraycopy(adGroupPlayed, 0, this.adGroupPlayed, 0, adGroupCount);
        }
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        scrubbing = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, including those made by the poll, but the scrubbing
        // check limits previews to drags; fromUser is not consulted.
        if (scrubbing && previewEnabled && previewLoader != null && previewView != null) {
            // The frame follows the thumb, kept inside the layout.
            float x = barX(progress) - previewView.getWidth() / 2f;
            // Clamped to [0, layout width − frame width], then made relative to the frame's
            // laid-out left, since translationX shifts from there. Example: a 1000 px layout and a
            // 200 px frame with the thumb at 950 give x = 850, clamped to 800.
            previewView.setTranslationX(Math.max(0, Math.min(x, getWidth() - previewView.getWidth())) - previewView.getLeft());
            previewView.setVisibility(VISIBLE);
            previewLoader.loadPreview(progress, seekBar.getMax());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        scrubbing = false;
        if (previewView != null) {
            previewView.setVisibility(INVISIBLE);
        }
        Player player = playerView == null ? null : playerView.getPlayer();
        if (player != null) {
            // Seeks only on release, to the final thumb position in milliseconds; positions passed
            // during the drag never reach the player.
            player.seekTo(seekBar.getProgress());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No markers until the bar has a positive max, which also keeps barX from dividing by
        // zero.
        if (seekBar.getMax() <= 0) {
            return;
        }
        float centerY = seekBar.getTop() + seekBar.getHeight() / 2f;
        for (int i = 0; i < adGroupTimesMs.length; i++) {
            // Ad times past the duration are drawn at the bar's end rather than off it.
            float x = barX(Math.min(adGroupTimesMs[i], seekBar.getMax()));
            // A square of adMarkerSize centred on the bar's vertical middle; played groups use the
            // translucent paint.
            canvas.drawRect(x - adMarkerSize / 2, centerY - adMarkerSize / 2, x + adMarkerSize / 2,
                    centerY + adMarkerSize / 2, adGroupPlayed[i] ? playedAdMarkerPaint : adMarkerPaint);
        }
    }

    /** The x of a time (milliseconds) on the bar, in this layout's coordinates. */
    private float barX(long timeMs) {
        int start = seekBar.getLeft() + seekBar.getPaddingLeft();
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Linear across the track between the paddings. Example: left 0, padding 16 on each side,
        // width 532, max 60000: 30000 ms gives 16 + 500 × 0.5 = 266.
        return start + width * (float) timeMs / seekBar.getMax();
    }
}
