/*
 * Drives PlayerActivity through Robolectric against StubServers and checks the classic player end
 * to end. That covers the rights step before the VideoView gets its URL, the seek buttons and
 * subtitle picker, the position kept across openings, and the toasts for failed assets. The
 * helpers build an activity, then idle the main looper while polling, because rights and subtitle
 * lists arrive from background work. Each test keeps its ActivityController in a field so tearDown
 * can destroy whatever is still open.
 */
package com.pelmetro.inplay.cwv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelmetro.inplay.utils.ResumptionManagement;
import com.pelmetro.inplay.views.PelmetroMediaController;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.ShadowDrmManagerClient;
import stubs.StubServers;

/**
 * The classic player as the sample app opens it: PlayerActivity with a .wvm URL and its subtitle list.
 */
@RunWith(RobolectricTestRunner.class)
public class PelmetroCWVFragmentTest {
    /**
     * The player is expected to hand the VideoView the asset URL with its http scheme swapped for
     * widevine. replaceFirst changes only the first occurrence.
     */
    private static final String WIDEVINE_URL = Constants.CLASSIC_VIDEO_URL.replaceFirst("http://", "widevine://");

    /**
     * tearDown destroys this controller only while it is non-null, so a test that closes it by
     * itself sets it back to null.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The servers run before every test, because the activity starts fetching as soon as
        // setup() returns.
        StubServers.start();
        MainActivity.adScheduler = new AdScheduler(RuntimeEnvironment.getApplication(), Constants.AD_SCHEDULE_URL, "*");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * setup() carries the activity through create, start and resume. It stores the controller for
     * tearDown and for tests that close the screen midway.
     */
    private PlayerActivity open(String videoUrl, String subtitlesUrl) {
        controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.makeIntent(RuntimeEnvironment.getApplication(), videoUrl, subtitlesUrl, null)).setup();
        return controller.get();
    }

    /**
     * Polls for up to 200 rounds of 20 ms, about 4 s, and idles the main looper each round so that
     * results posted from background threads get delivered. A last idle and assert make a timeout
     * fail the test instead of passing silently.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /** Waits until rights are acquired and the VideoView has its URL. */
    private static VideoView playing(PlayerActivity activity) throws Exception {
        final ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.intVideoView));
        // A non-null URI string shows that the rights step has finished and the player has set the
        // video.
        waitFor(() -> video.getVideoURIString() != null);
        return activity.findViewById(R.id.intVideoView);
    }

    /**
     * A depth-first search that returns the first PelmetroMediaController found under the view, or
     * null.
     */
    private static PelmetroMediaController findController(View view) {
        if (view instanceof PelmetroMediaController) return (PelmetroMediaController) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PelmetroMediaController found = findController(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AlertDialog openSubtitlePicker(PlayerActivity activity) {
        // The media controller sits in its own window, so it is looked up among the window
        // manager's root views rather than in the activity's layout. The first match found is
        // kept.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        PelmetroMediaController mediaController = null;
        for (View root : windows.getViews()) {
            if (mediaController == null) mediaController = findController(root);
        }
        // Child 0 is the framework's controller, child 1 the CC button
        mediaController.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void controllerTellsItsListenerWhenShownOrHidden() {
        PlayerActivity activity = open(Constants.CLASSIC_VIDEO_URL, null);
        StringBuilder seen = new StringBuilder();
        PelmetroMediaController mediaController = new PelmetroMediaController(activity);
        // The second listener gets the shown state as a boolean, so appending it records each call
        // in order.
        mediaController.setListeners(null, seen::append);
        mediaController.setAnchorView(activity.findViewById(R.id.intController));
        mediaController.setMediaPlayer((VideoView) activity.findViewById(R.id.intVideoView));
        mediaController.show();
        mediaController.hide();
        // show() followed by hide() must report true and then false, with no extra or repeated
        // calls.
        assertEquals("truefalse", seen.toString());
    }

    @Test
    public void playsWithRightsAndShowsThePickedSubtitles() throws Exception {
        PlayerActivity activity = open(Constants.CLASSIC_VIDEO_URL, Constants.CLASSIC_SUBTITLE_URL);
        VideoView videoView = playing(activity);
        assertEquals(WIDEVINE_URL, shadowOf(videoView).getVideoURIString());
        // onPlayerReady resumed the playback
        assertTrue(videoView.isPlaying());

        // The device's player prepares the video: 60 s long
        shadowOf(videoView).setDuration(60000);
        // Calling the prepared listener by hand plays the part of the device's player having
        // loaded the stream. The seek buttons below rely on the 60000 ms duration set just before.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());

        View forward = activity.findViewById(R.id.intBigFastForward);
        View rewind = activity.findViewById(R.id.intBigRewind);
        // Each big button moves by 10 s. Forward takes 0 to 10000. The second rewind from 0 stays
        // at 0 instead of going to -10000. Forward from 55000 stops at the 60000 duration instead
        // of 65000.
        forward.performClick();
        assertEquals(10000, videoView.getCurrentPosition());
        rewind.performClick();
        rewind.performClick();
        assertEquals(0, videoView.getCurrentPosition());
        videoView.seekTo(55000);
        forward.performClick();
        assertEquals(60000, videoView.getCurrentPosition());
        videoView.seekTo(10000);

        AlertDialog picker = openSubtitlePicker(activity);
        // The picker lists "None" first and then the languages from the subtitle list, so item 1
        // is English.
        assertArrayEquals(new CharSequence[] {"None", "English", "Español"}, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(1);
        final View subtitles = activity.findViewById(R.id.intSubtitlesView);
        final TextView caption = (TextView) ((ViewGroup) subtitles).getChildAt(0);
        // The caption is the first child of the subtitles view. At 10 s it must show the English
        // cue, line break included.
        waitFor(() -> "Ten seconds in,\ntwo lines.".equals(caption.getText().toString()));
        assertEquals(View.VISIBLE, subtitles.getVisibility());

        // Between two captions nothing shows
        videoView.seekTo(15000);
        // The caption timer needs about 100 ms of main-looper time to notice the new position and
        // hide the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, caption.getVisibility());

        // Picking "None" removes the whole subtitles view (GONE), while a gap between cues only
        // hides the text (INVISIBLE).
        shadowOf(openSubtitlePicker(activity)).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, subtitles.getVisibility());
    }

    @Test
    public void storesThePositionAndResumesFromIt() throws Exception {
        // The stored state is cleared first so that a position left by another test can't decide
        // where playback starts.
        ResumptionManagement.clearState(Constants.CLASSIC_VIDEO_URL, RuntimeEnvironment.getApplication());
        VideoView videoView = playing(open(Constants.CLASSIC_VIDEO_URL, null));
        videoView.seekTo(42000);
        // Destroying the screen stores the position as the string "42000" under the asset URL. The
        // next opening reads it back and seeks there.
        controller.pause().stop().destroy();
        assertEquals("42000", ResumptionManagement.getState(Constants.CLASSIC_VIDEO_URL, RuntimeEnvironment.getApplication()));

        videoView = playing(open(Constants.CLASSIC_VIDEO_URL, null));
        assertEquals(42000, videoView.getCurrentPosition());
    }

    @Test
    public void localFileResumesFromTheStoredPositionAndGoesOnWhenTheNetworkReturns() throws Exception {
        String file = "file:///sdcard/Download/classic.wvm";
        // The position is stored before the screen opens, so the player should start from 42000
        // even for a local file.
        ResumptionManagement.storeState(file, "42000", RuntimeEnvironment.getApplication());
        PlayerActivity activity = open(file, null);
        VideoView videoView = playing(activity);
        assertEquals(42000, videoView.getCurrentPosition());

        videoView.start();
        MediaPlayer mediaPlayer = new MediaPlayer();
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        // The end of buffering and a returning network must neither start a new rights request
        // that fails nor move playback away from 42000.
        shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((PelmetroCWVFragment) activity.getSupportFragmentManager().findFragmentByTag("INPLAY")).networkAvailable();
        assertFalse(ShadowToast.showedToast("Error 7: Acquire rights failed"));
        assertEquals(42000, videoView.getCurrentPosition());
    }

    @Test
    public void leavingBeforeTheRightsArriveDoesNotPlay() throws Exception {
        VideoView videoView;
        // The DRM plug-in holds its answer until the player is gone
        synchronized (ReflectionHelpers.getStaticField(ShadowDrmManagerClient.class, "rights")) {
            videoView = open(Constants.CLASSIC_VIDEO_URL, null).findViewById(R.id.intVideoView);
            controller.pause().stop().destroy();
        }
        // The controller was already destroyed inside the lock, so it is cleared to keep tearDown
        // from destroying it again.
        controller = null;
        // About 1 s of idling gives the held DRM answer time to arrive now that the lock is
        // released. The VideoView must still have no URL after that.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(videoView).getVideoURIString());
    }

    @Test
    public void unknownAssetReportsContentNotFoundAndDoesNotPlay() throws Exception {
        final PlayerActivity activity = open(Constants.SERVER + "/content/classic/unknown.wvm", Constants.CLASSIC_SUBTITLE_URL);
        waitFor(() -> ShadowToast.showedToast("Error 4: DRM content not found"));
        VideoView videoView = activity.findViewById(R.id.intVideoView);
        assertNull(shadowOf(videoView).getVideoURIString());
        // After the error the progress bar is hidden for good, not left spinning.
        assertEquals(View.GONE, activity.findViewById(R.id.intProgressBar).getVisibility());
    }

    @Test
    public void brokenSubtitleListReportsItAndStillPlays() throws Exception {
        // An SRT file where the JSON list is expected
        VideoView videoView = playing(open(Constants.CLASSIC_VIDEO_URL, Constants.SERVER + "/content/classic/sample_en.srt"));
        // A subtitle list that can't be parsed only produces error 12, and the video still gets
        // its widevine URL.
        assertTrue(ShadowToast.showedToast("Error 12: Failed to load subtitles, check Internet connection"));
        assertEquals(WIDEVINE_URL, shadowOf(videoView).getVideoURIString());
    }
}
