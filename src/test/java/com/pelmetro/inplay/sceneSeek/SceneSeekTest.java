/*
 * Opens PlayerActivity with a schedule named "midrolls-only" and checks the preview seek bar. It
 * should draw a mark at each ad time and show a cut-out thumbnail tile while the bar is dragged.
 * It should hide the tile and seek when the finger lifts, and show nothing for content without a
 * thumbnail track. open() waits for the bar to get its maximum from the player and for queued
 * background work to drain. x() and touch() turn a time into a touch point on the bar.
 * Constants.AD_ON is saved at setup and restored afterwards, because one test changes it.
 */
package com.pelmetro.inplay.sceneSeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pelmetro.inplay.mwv.PelmetroMWVFragment;
import com.pelmetro.inplay.vast.AdScheduler;
import com.zenvovio.inplaysample.Constants;
import com.zenvovio.inplaysample.MainActivity;
import com.zenvovio.inplaysample.PlayerActivity;
import com.zenvovio.inplaysample.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** The sample's player screen: thumbnails while scrubbing the time bar, ad marks on it. */
@RunWith(RobolectricTestRunner.class)
public class SceneSeekTest {

    private boolean adOn;
    private ActivityController<PlayerActivity> controller;
    private ViewGroup bar;
    private SeekBar seekBar;
    private ImageView frame;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        adOn = Constants.AD_ON;
        // The marks are drawn from the fetched schedule, so setup waits for its times before any
        // screen opens.
        MainActivity.adScheduler = new AdScheduler(RuntimeEnvironment.getApplication(), Constants.AD_SCHEDULE_URL, "midrolls-only");
        waitFor(() -> MainActivity.adScheduler.getAdScheduleTimesS() != null);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        Constants.AD_ON = adOn;
    }

    private void open(String videoUrl) throws InterruptedException {
        controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.makeIntent(RuntimeEnvironment.getApplication(), videoUrl, null, null)).setup();
        bar = controller.get().findViewById(R.id.previewSeekBarLayout);
        frame = bar.findViewById(R.id.imageView);
        // The SeekBar is found by type among the bar layout's direct children. If there were
        // several, the last would be kept.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof SeekBar)
                seekBar = (SeekBar) bar.getChildAt(i);
        // The bar takes the duration from the player once it is ready.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return seekBar.getMax() > 0;
        });
        // The thumbnail track is read in the background from the first ready state.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The x of a time on the bar, in the bar layout's coordinates. */
    private float x(long timeMs) {
        // Maps a time linearly onto the track inside the paddings. For example, with a 1000 px
        // track, a 20 px left padding, the bar at left 0 and a maximum of 600000, 12000 ms gives
        // 20 + 1000 × 0.02 = 40.
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        return seekBar.getLeft() + seekBar.getPaddingLeft() + width * (float) timeMs / seekBar.getMax();
    }

    private void touch(int action, long timeMs) {
        long now = SystemClock.uptimeMillis();
        // Touch coordinates are relative to the SeekBar, so its left edge is subtracted, and the
        // touch lands halfway down its height.
        MotionEvent event = MotionEvent.obtain(now, now, action, x(timeMs) - seekBar.getLeft(), seekBar.getHeight() / 2f, 0);
        seekBar.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Polls for up to 250 rounds of 20 ms, about 5 s, idling the main looper between checks.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void scrubbingShowsTheCuesTileAndAdsAreMarkedAtTheirSeconds() throws Exception {
        Constants.AD_ON = true;
        open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);

        // The schedule "midrolls-only" is 10 s and 20 s: a mark on the bar at each.
        Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Exactly two rectangles are drawn, one per ad. Each must be centred within half a pixel
        // of where x() puts 10 s and 20 s.
        assertEquals(2, drawn.getRectPaintHistoryCount());
        assertEquals(x(10000), drawn.getDrawnRect(0).rect.centerX(), 0.5f);
        assertEquals(x(20000), drawn.getDrawnRect(1).rect.centerX(), 0.5f);

        // Drag from the far end of the bar to 12 s and hold.
        touch(MotionEvent.ACTION_DOWN, 500000);
        touch(MotionEvent.ACTION_MOVE, 12000);
        assertEquals(View.VISIBLE, frame.getVisibility());
        waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
        // The cue 00:10-00:20 names thumbs.png#xywh=16,0,16,9, the sprite's second tile.
        Bitmap tile = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        ShadowBitmap cut = shadowOf(tile);
        assertEquals(160, cut.getCreatedFromBitmap().getWidth());
        assertEquals(54, cut.getCreatedFromBitmap().getHeight());
        assertEquals(16, cut.getCreatedFromX());
        assertEquals(0, cut.getCreatedFromY());
        assertEquals(16, tile.getWidth());
        assertEquals(9, tile.getHeight());

        // Letting go hides the frame and plays from there.
        touch(MotionEvent.ACTION_UP, 12000);
        assertEquals(View.INVISIBLE, frame.getVisibility());
        PelmetroMWVFragment fragment = (PelmetroMWVFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.video_holder);
        long position = fragment.getCurrentPosition();
        // The window from 10 s up to 14 s allows for the seek landing on an earlier point and for
        // play time passing before the position is read.
        assertTrue("at " + position, position >= 10000 && position < 14000);
    }

    @Test
    public void withoutAThumbnailTrackThePreviewStaysOff() throws Exception {
        open(Constants.MARLIN_MS3_CONTENT_URL);
        // Without thumbnails, the same drag leaves the frame hidden and with no image.
        touch(MotionEvent.ACTION_DOWN, seekBar.getMax());
        touch(MotionEvent.ACTION_MOVE, 12000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, frame.getVisibility());
        assertNull(frame.getDrawable());
        touch(MotionEvent.ACTION_UP, 12000);
    }
}
