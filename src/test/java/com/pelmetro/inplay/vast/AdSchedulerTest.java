/*
 * Checks AdScheduler against the schedule served at /ads/schedule.json. It covers whether a
 * pre-roll is pending, how the pool of ad URLs is built, and the order in which mid-rolls are
 * requested as the content position passes their times. The scheduler loads its schedule
 * asynchronously, so loaded waits on the main looper until the pool appears. monitorPlayer reads a
 * player whose position never changes. updatePlayedStatus marks the ad in progress as done, which
 * lets the next due ad be requested.
 */
package com.pelmetro.inplay.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;

import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.utils.Track;
import com.zenvovio.inplaysample.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdSchedulerTest {

    private static AdScheduler loaded(AdScheduler scheduler) throws InterruptedException {
        // Runs at most 50 turns of 100 ms, about 5 s. If the schedule never loads, the pool stays
        // null and the following assertions fail.
        for (int i = 0; i < 50 && scheduler.getAdSchedulePool() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return scheduler;
    }

    @Test
    public void preRollOnlyAtZeroThenMidRollsInOrderEachOnce() throws Exception {
        StubServers.start();
        String url = Constants.SERVER + "/ads/schedule.json";
        // With the "midrolls-only" selector the loaded schedule has no pending pre-roll.
        assertFalse(loaded(new AdScheduler(RuntimeEnvironment.getApplication(), url, "midrolls-only")).hasPreRollToPlay());

        final List<String> requested = new ArrayList<>();
        AdScheduler scheduler = loaded(new AdScheduler(RuntimeEnvironment.getApplication(), url, "*",
                new AdScheduler.AdSchedulerListener() {
                    public void onRequestAd(String adUrl) { requested.add(adUrl); }
                }));
        assertTrue(scheduler.hasPreRollToPlay());
        // The pool is on the schedule's server, port included.
        assertEquals(Constants.SERVER + "/ads/preroll.xml", scheduler.getAdSchedulePool()[0]);
        // Marking schedule index 0 as played clears the pending pre-roll.
        scheduler.setPlayedAdSchedules(0);
        assertFalse(scheduler.hasPreRollToPlay());

        // At 25 s both mid-rolls (10 s, 20 s) are due: the first comes first, and is not asked
        // again while it plays; the second follows once it has played, and nothing after that.
        scheduler.monitorPlayer(playerAt(25000));
        // idleFor moves the looper's clock on as well, so checks that monitorPlayer posts with a
        // delay get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(Constants.SERVER + "/ads/midroll1.xml"), requested);
        scheduler.monitorPlayer(playerAt(25000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A second monitorPlayer at the same position asks for nothing while the first mid-roll is
        // still unplayed.
        assertEquals(1, requested.size());
        scheduler.updatePlayedStatus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(Constants.SERVER + "/ads/midroll1.xml", Constants.SERVER + "/ads/midroll2.xml"), requested);
        // Once the second mid-roll is marked played, a position of 40 s finds no ad left to
        // request.
        scheduler.updatePlayedStatus();
        scheduler.monitorPlayer(playerAt(40000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, requested.size());
    }

    /** A content player at a fixed position: all the scheduler reads of it. */
    private static PelmetroPlayerFragment playerAt(final long positionMs) {
        // Only the position, playing state and 60 s duration return meaningful values. Every other
        // method does nothing or returns null or zero.
        return new PelmetroPlayerFragment() {
            public long getCurrentPosition() { return positionMs; }
            public boolean isPlaying() { return true; }
            public void pause() {}
            public void resume() {}
            public void retry() {}
            public void seek(long aTime) {}
            public void showFeedback(boolean aIsVisible) {}
            public void hideController() {}
            public ArrayList<Track> getTracks(int aTrackType) { return null; }
            public int getCurrentTrack(int aTrackType) { return 0; }
            public void setSelectedTrack(int aTrackType, int aIndex) {}
            public void setDefaultSubtitleStyle() {}
            public void setTextFontSize(float aSize) {}
            public void setSubtitleStyle(int a, float b, int c, float d, int e, float f, int g, int h, Typeface i) {}
            public long getDuration() { return 60000; }
            public int getProgress() { return 0; }
            public int getBufferedPercentage() { return 0; }
            public void setPlaybackEndedPercentage(int percentage) {}
            public void setPlaybackReachedInterval(int seconds) {}
            public void setMaxBufferLength(int loadControlMaxDuration, boolean allowRebuffer) {}
        };
    }
}
