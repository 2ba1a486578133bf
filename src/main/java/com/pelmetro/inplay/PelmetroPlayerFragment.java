/*
 * Abstract base for player fragments. Subclasses supply the playback, track, subtitle and
 * buffering operations, while the base adds a played-time monitor, a text watermark overlay and
 * evaluation-mode guards. onCreate must run first, since it creates the Handler the monitor uses
 * to deliver onDurationPlayed back to the creating thread. The monitor runs on its own thread,
 * calls the subclass's getCurrentPosition from there, and stops once onDestroyView sets
 * mIsDestroyed. Watermark settings are static, so every fragment instance shares them.
 */
package com.pelmetro.inplay;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmetro.inplay.utils.EvaluationUtil;
import com.pelmetro.inplay.utils.Track;

import java.util.ArrayList;

public abstract class PelmetroPlayerFragment extends Fragment {

    /**
     * Total milliseconds of observed playback. It is summed across every requestOnDurationPlayed
     * call and never reset here, so a later request's target is compared with the running total.
     */
    protected long mDurationPlayed;
    /**
     * Wall-clock time of the monitor's previous poll; 0 means the next poll starts the clock.
     */
    protected long mDurationLastTick;
    /**
     * Position seen at the previous poll. Playback counts as active only when the position has
     * moved since then.
     */
    protected long mDurationLastPlaytime;
    /**
     * Declared volatile so the monitor thread sees the flag when the main thread sets it.
     */
    protected volatile boolean mIsDestroyed = false;
    protected Handler mHandler;
    public StatusListener mStatusListener;
    protected TextView mWatermark;
    /**
     * Public and static, so shared by every instance. These are the defaults the single-argument
     * showWatermark applies.
     */
    public static float WATERMARK_OPACITY = 0.5f;
    public static int WATERMARK_SIZE = 30;
    private static String WATERMARK_TEXT = "INPLAY Player Demo";

    public PelmetroPlayerFragment() {}

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void resume();

    public abstract void retry();

    public abstract void seek(long aTime);

    public abstract void showFeedback(boolean aIsVisible);

    public abstract void hideController();

    public abstract ArrayList<Track> getTracks(int aTrackType);

    public abstract int getCurrentTrack(int aTrackType);

    public abstract void setSelectedTrack(int aTrackType, int aIndex);

    public abstract void setDefaultSubtitleStyle();

    public abstract void setTextFontSize(float aSize);

    public abstract void setSubtitleStyle(
        int aForegroundColor,
        float aFontOpacity,
        int aBackgroundColor,
        float aBackgroundOpacity,
        int aWindowColor,
        float aWindowOpacity,
        int aEdgeType,
        int aEdgeColor,
        Typeface aTypeface
    );

    /**
     * The duration monitor also calls this from its background thread, so implementations must
     * allow calls off the main thread.
     */
    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract int getProgress();

    public abstract int getBufferedPercentage();

    public abstract void setPlaybackEndedPercentage(int percentage);

    public abstract void setPlaybackReachedInterval(int seconds);

    /**
     * Does nothing by default; a subclass that shows ad markers overrides it.
     */
    public void setAdScheduleTimesS(@Nullable long[] adScheduleTimesS, @Nullable boolean[] adGroupPlayed, int adGroupCount) {}

    /**
     * Sets the maximum buffer length used during playback.
     */
    public abstract void setMaxBufferLength(@IntRange(from = 15000L, to = 600000L) int loadControlMaxDuration, boolean allowRebuffer);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An expired evaluation runs the view-destroy path at once. That sets mIsDestroyed, so any
        // duration monitor exits at its first check, though the Handler is still created below.
        if (EvaluationUtil.isExpiredEval()) {
            onDestroyView();
        }
        // new Handler() binds to the calling thread's looper, so posted notifications return to
        // the thread that ran onCreate.
        mHandler = new Handler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsDestroyed = true;
    }

    /**
     * For example, with polls 100 ms apart and the position advancing each time, ten polls add
     * about 1000 ms; while paused the position stays put and nothing is added. If the running
     * total already meets aTime, the loop is skipped and the notification is posted at once.
     * Concurrent requests share the same counters.
     */
    public void requestOnDurationPlayed(final long aTime) {
        //Start a thread to monitor the time based on the
        //playing events
        new Thread(new Runnable() {
                @Override
                public void run() {
                    mDurationLastTick = 0;
                    while (mDurationPlayed < aTime && !mIsDestroyed) {
                        // The first tick of each request starts the clock, so the first interval is
                        // measured neither from zero nor from an earlier request's last tick.
                        if (mDurationLastTick == 0) {
                            mDurationLastTick = SystemClock.elapsedRealtime();
                        }
                        long now = SystemClock.elapsedRealtime();
                        long current = getCurrentPosition();
                        boolean playing = current != mDurationLastPlaytime;
                        mDurationLastPlaytime = current;
                        if (playing) {
                            mDurationPlayed += now - mDurationLastTick;
                        }
                        mDurationLastTick = now;
                        try {
                            // The sleep sets the polling rate to about 100 ms; an interrupt only
                            // cuts one wait short.
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                    // If the loop ended because the fragment was destroyed before reaching the
                    // target, no notification is sent.
                    if (mStatusListener != null && mDurationPlayed >= aTime) {
                        mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    //Notify
                                    mStatusListener.onDurationPlayed(aTime);
                                }
                            });
                    }
                }
            }).start();
    }

    public void setStatusListener(StatusListener aStatusListener) {
        mStatusListener = aStatusListener;
    }

    /**
     * Removes any earlier watermark this fragment added, then adds a wrap-content TextView to
     * aRoot. The padding arguments are dp scaled by screen density, so the default top of 150
     * becomes 300 px at density 2. setTextSize reads the size as sp.
     */
    protected void showWatermark(ViewGroup aRoot, String aWatermark, int aColor, int aSize,
                                 Typeface aTypeface, float aAlpha, int aGravity, int left, int top,
                                 int right, int bottom) {
        if (mWatermark != null) {
            aRoot.removeView(mWatermark);
        }
        mWatermark = new TextView(aRoot.getContext());
        mWatermark.setText(aWatermark);
        mWatermark.setTextColor(aColor);
        mWatermark.setTextSize(aSize);
        mWatermark.setTypeface(aTypeface);
        mWatermark.setAlpha(aAlpha);
        FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tParams.gravity = aGravity;
        mWatermark.setLayoutParams(tParams);
        float scale = getResources().getDisplayMetrics().density;
        mWatermark.setPadding((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
        aRoot.addView(mWatermark);
    }

    private void showWatermark(ViewGroup aRoot, String aWatermark) {
        showWatermark(aRoot, aWatermark, Color.WHITE, WATERMARK_SIZE, Typeface.DEFAULT_BOLD, WATERMARK_OPACITY, Gravity.CENTER, 0, 150, 0, 0);
    }

    /**
     * Uses the static defaults: white bold text, centred and pushed down by 150 dp of top padding.
     */
    protected void showWatermark(ViewGroup aRoot) {
        showWatermark(aRoot, WATERMARK_TEXT);
    }

    /**
     * Ignored while EvaluationUtil.isEval() is true, so evaluation builds keep the default text.
     * The value is static and applies to every fragment's next watermark.
     */
    public void setWatermark(String aWatermark) {
        if (EvaluationUtil.isEval()) {
            return;
        }
        WATERMARK_TEXT = aWatermark;
    }

    /**
     * Same evaluation guard and static scope as setWatermark; the size is read as sp when the
     * watermark is drawn.
     */
    public void setWatermarkSize(int aWatermarkSize) {
        if (EvaluationUtil.isEval()) {
            return;
        }
        WATERMARK_SIZE = aWatermarkSize;
    }

    /**
     * Same evaluation guard and static scope as setWatermark; the value becomes the TextView
     * alpha, where 0 is invisible and 1 is opaque.
     */
    public void setWatermarkOpacity(float aWatermarkOpacity) {
        if (EvaluationUtil.isEval()) {
            return;
        }
        WATERMARK_OPACITY = aWatermarkOpacity;
    }
}
