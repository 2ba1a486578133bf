/*
 * Checks VastAdFragment and its VideoPlayerWithAdPlayback view on their own, inside a bare
 * FragmentActivity. The listener records each onAdStarted, onAdFinished and onAdError call as a
 * string in events, so a test can assert the exact sequence across several show calls. show waits
 * until the fragment either reports something new or gives its video view a path. Errors carry the
 * percentage of the ad played and a description naming the failing URL.
 */
package com.pelmetro.inplay.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.pelmetro.inplay.R;
import com.zenvovio.inplaysample.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {

    /**
     * Shared by every show call in a test, so entries build up in call order across fragments.
     */
    private final List<String> events = new ArrayList<>();
    private final VideoPlayerController.VastAdPlaybackListener listener = new VideoPlayerController.VastAdPlaybackListener() {
        public void onAdStarted() { events.add("started"); }
        public void onAdFinished() { events.add("finished"); }
        public void onAdError(int percentPlayed, String description) { events.add(percentPlayed + " " + description); }
    };

    /** Shows a VastAdFragment for this VAST URL and waits for its ad or its error. */
    private VideoPlayerWithAdPlayback show(String vastUrl) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VastAdFragment fragment = new VastAdFragment(listener);
        fragment.loadVideo(vastUrl);
        // loadVideo is called before the fragment is added. commitNow attaches it synchronously,
        // so getView works on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        VideoPlayerWithAdPlayback view = fragment.getView().findViewById(R.id.videoPlayerWithAdPlayback);
        // Counts the events already recorded, so the loop waits only for a new one from this
        // fragment.
        int reported = events.size();
        // Runs at most 50 turns of 100 ms and stops on a new event or once the video view has a
        // path.
        for (int i = 0; i < 50 && events.size() == reported && shadowOf((VideoView) view.getVideoPlayer()).getVideoPath() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return view;
    }

    @Test
    public void errorsTellHowMuchOfTheAdPlayed() throws Exception {
        String ads = Constants.SERVER + "/ads/";
        StubServers.start();
        // A VAST fetch failure leaves the ad view GONE.
        assertEquals(View.GONE, show(ads + "missing.xml").getVisibility());
        // schedule.json downloads but cannot be read as VAST. catalog.xml reads but names no
        // linear media file.
        show(ads + "schedule.json");
        show(ads + "catalog.xml");

        VideoView player = (VideoView) show(ads + "preroll.xml").getVideoPlayer();
        ShadowVideoView media = shadowOf(player);
        assertEquals(ads + "preroll.mp4", media.getVideoPath());
        media.getOnPreparedListener().onPrepared(null);
        media.setDuration(8000);
        // With a duration of 8000 ms and a position of 2000 ms, the error reports 2000 * 100 /
        // 8000 = 25 percent played.
        player.seekTo(2000);
        media.getOnErrorListener().onError(null, 1, 0);

        assertEquals("0 VAST document could not be fetched: " + ads + "missing.xml", events.get(0));
        assertEquals("0 VAST document could not be read: " + ads + "schedule.json", events.get(1));
        assertEquals("0 VAST document names no linear media file: " + ads + "catalog.xml", events.get(2));
        assertEquals("started", events.get(3));
        assertEquals("25 Ad media could not be played: " + ads + "preroll.mp4", events.get(4));
    }

    @Test
    public void aRecreatedActivityGetsItsAdFragmentBack() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VastAdFragment(listener), "AD").commitNow();
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // tagged fragment. The framework rebuilds fragments through a no-argument constructor,
        // which VastAdFragment therefore needs besides the listener one.
        host.recreate();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(host.get().getSupportFragmentManager().findFragmentByTag("AD") instanceof VastAdFragment);
    }
}
