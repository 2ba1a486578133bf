/*
 * Runs the sample app's activities under Robolectric to check how ads and content take turns in a
 * PlayerActivity. The ad sits in a fragment tagged "AD" and the content in one tagged "INPLAY",
 * and the tests find them through the fragment manager. An ad is played by firing its video view's
 * prepared and completion listeners, and until drives time through the main looper. Tests assign
 * Constants' mutable static fields and replace MainActivity.adScheduler, so saveConstants and
 * restoreConstants copy the Constants fields around each test.
 */
package com.pelmetro.inplay.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.zenvovio.inplaysample.Constants;
import com.zenvovio.inplaysample.JavaScriptInterface;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdsInPlayerTest {

    /**
     * Holds each non-final public static field of Constants with its value before the test.
     */
    private final Map<Field, Object> saved = new HashMap<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void saveConstants() throws Exception {
        StubServers.start();
        // getFields sees only public fields. Final ones are skipped because setting a static final
        // field through reflection throws.
        for (Field field : Constants.class.getFields())
            if (!Modifier.isFinal(field.getModifiers()))
                saved.put(field, field.get(null));
    }

    @After
    public void restoreConstants() throws Exception {
        // Writes every saved value back, undoing assignments such as Constants.AD_ON = true.
        for (Map.Entry<Field, Object> entry : saved.entrySet())
            entry.getKey().set(null, entry.getValue());
    }

    /** Runs the main looper (and its clock, a second a turn) until done, for a bounded time. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Runs at most 50 turns. Each turn moves the looper clock 1 s and sleeps 100 ms for work
        // on other threads, so a condition can wait about 50 s of looper time. If done never
        // holds, the loop just ends and the next assertion fails.
        for (int i = 0; i < 50 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /** The ad's player, once the ad fragment shows one with a media file. */
    private static ShadowVideoView ad(PlayerActivity player) {
        Fragment ad = player.getSupportFragmentManager().findFragmentByTag("AD");
        // Returns null while the fragment is missing, not yet added or without a view, and also
        // while its player has no path. Callers use that null to wait for the ad's media file.
        if (ad == null || !ad.isAdded() || ad.getView() == null)
            return null;
        VideoPlayerWithAdPlayback view = ad.getView().findViewById(com.pelmetro.inplay.R.id.videoPlayerWithAdPlayback);
        ShadowVideoView video = shadowOf((VideoView) view.getVideoPlayer());
        return video.getVideoPath() == null ? null : video;
    }

    private static void playToTheEnd(ShadowVideoView ad) {
        // Fires prepared before completion, the order a playback reports them, passing null for
        // the MediaPlayer.
        ad.getOnPreparedListener().onPrepared(null);
        ad.getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void preRollBeforeContentAndMidRollResumesContent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Gets the page's JavaScript bridge object so the test can call config and playClick
        // directly, as the page would.
        JavaScriptInterface page = (JavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webView))
                .getJavascriptInterface(MainActivity.JS_BRIDGE);
        // Waits for MainActivity's scheduler to load its pool before the page configures and
        // starts playback.
        until(() -> MainActivity.adScheduler.getAdSchedulePool() != null);
        page.config(Constants.SERVER + "/ads/preroll.xml", Constants.AD_BANNER, Constants.MODULAR_VIDEO_URL,
                Constants.MODULAR_DRM_SERVER, "", "", "AES-CTR");
        page.playClick("MODULAR-CTR");
        // playClick only fires an intent. The test takes that intent from the application shadow
        // and builds the PlayerActivity from it.
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        final FragmentManager fragments = player.getSupportFragmentManager();

        until(() -> ad(player) != null);
        assertEquals(Constants.SERVER + "/ads/preroll.mp4", ad(player).getVideoPath());
        // No content fragment exists while the pre-roll plays.
        assertNull(fragments.findFragmentByTag("INPLAY"));
        playToTheEnd(ad(player));
        until(() -> fragments.findFragmentByTag("INPLAY") != null);
        final PelmetroPlayerFragment content = (PelmetroPlayerFragment) fragments.findFragmentByTag("INPLAY");
        // A duration above zero means the content's media is ready to be seeked.
        until(() -> content.getDuration() > 0);

        // Past the first mid-roll's 10 s, that ad replaces the content.
        content.seek(12000);
        until(() -> ad(player) != null);
        assertEquals(Constants.SERVER + "/ads/midroll1.mp4", ad(player).getVideoPath());
        assertNull(fragments.findFragmentByTag("INPLAY"));
        playToTheEnd(ad(player));
        // After the mid-roll, the same content fragment instance comes back resumed rather than a
        // new one.
        until(() -> content.isResumed());
        assertSame(content, fragments.findFragmentByTag("INPLAY"));
        // Where it was when the ad came (the stand-in player's clock may have moved it on a little).
        long position = content.getCurrentPosition();
        assertTrue(position + " ms", position >= 12000 && position < 13000);
    }

    @Test
    public void failingVastToastsTheErrorAndStartsContent() throws Exception {
        // With the "missing-ad" selector, the VAST fetched is /ads/missing.xml even though the
        // intent names preroll.xml, as the toast text below shows.
        MainActivity.adScheduler = new AdScheduler(app, Constants.AD_SCHEDULE_URL, "missing-ad");
        until(() -> MainActivity.adScheduler.getAdSchedulePool() != null);
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, PlayerActivity.makeIntent(
                app, Constants.MODULAR_VIDEO_URL, null, Constants.SERVER + "/ads/preroll.xml")).setup().get();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("VAST document could not be fetched: " + Constants.SERVER + "/ads/missing.xml",
                ShadowToast.getTextOfLatestToast());
        // Even after the ad fails, a content fragment is in place.
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("INPLAY"));
    }

    @Test
    public void contentPlaysOnWhileNoScheduleCame() throws Exception {
        Constants.AD_ON = true;
        // The schedule URL is not a URL, so no pool ever loads, and the test does not wait for
        // one.
        MainActivity.adScheduler = new AdScheduler(app, "no schedule here", "*");
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, PlayerActivity.makeIntent(
                app, Constants.MODULAR_VIDEO_URL, null, null)).setup().get();
        final FragmentManager fragments = player.getSupportFragmentManager();
        // A content position past 3 s shows playback went on without waiting for a schedule.
        until(() -> fragments.findFragmentByTag("INPLAY") != null
                && ((PelmetroPlayerFragment) fragments.findFragmentByTag("INPLAY")).getCurrentPosition() > 3000);
        assertTrue(((PelmetroPlayerFragment) fragments.findFragmentByTag("INPLAY")).getCurrentPosition() > 3000);
    }

    @Test
    public void failedMidRollCountsAsDoneSoTheNextOnePlays() throws Exception {
        Constants.AD_ON = true;
        MainActivity.adScheduler = new AdScheduler(app, Constants.AD_SCHEDULE_URL, "failing-midroll");
        until(() -> MainActivity.adScheduler.getAdSchedulePool() != null);
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, PlayerActivity.makeIntent(
                app, Constants.MODULAR_VIDEO_URL, null, Constants.SERVER + "/ads/preroll.xml")).setup().get();
        final FragmentManager fragments = player.getSupportFragmentManager();
        final PelmetroPlayerFragment[] content = new PelmetroPlayerFragment[1];
        // Each turn waits for a content fragment other than the last one seen, with a known
        // duration, then seeks it. Seeking to 6 s passes the failing mid-roll, and seeking to 13 s
        // passes the next one on the fragment that replaces it.
        for (long at : new long[] {6000, 13000}) {
            until(() -> fragments.findFragmentByTag("INPLAY") != null && fragments.findFragmentByTag("INPLAY") != content[0]
                    && ((PelmetroPlayerFragment) fragments.findFragmentByTag("INPLAY")).getDuration() > 0);
            content[0] = (PelmetroPlayerFragment) fragments.findFragmentByTag("INPLAY");
            content[0].seek(at);
        }
        until(() -> ad(player) != null);
        // The next mid-roll's media playing shows the failed ad was counted as done rather than
        // left pending.
        assertEquals(Constants.SERVER + "/ads/midroll1.mp4", ad(player).getVideoPath());
    }
}
