/*
 * Opens PlayerActivity on sample content served by StubServers and checks PelmetroMWVFragment. The
 * tests cover licence fetch and playback, buffer and progress reporting, saved audio and caption
 * choices, resume position, the duration-played callback and error codes shown as toasts. Time
 * moves by idling the Robolectric main looper, and waitFor polls with real sleeps because loading
 * runs on other threads. Each test may overwrite the static Constants.MODULAR_DRM_SERVER, and
 * tearDown closes the screen and then restores it.
 */
package com.pelmetro.inplay.mwv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelmetro.inplay.prefs.PrefsMediaManager;
import com.pelmetro.inplay.vast.AdScheduler;
import com.pelmetro.logger.InShow;
import com.zenvovio.inplaysample.Constants;
import com.zenvovio.inplaysample.MainActivity;
import com.zenvovio.inplaysample.PlayerActivity;
import com.zenvovio.inplaysample.R;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** PlayerActivity with the sample content, playing through PelmetroMWVFragment and the media-player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PelmetroMWVFragmentTest {

    /**
     * Keeps the licence URL found at setup so that tearDown can undo a test that points
     * Constants.MODULAR_DRM_SERVER elsewhere.
     */
    private String licenceUrl;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // Provisioning is reset so each test starts from the same DRM state, whatever earlier
        // tests did.
        FrameworkMediaDrm.resetProvisioning();
        licenceUrl = Constants.MODULAR_DRM_SERVER;
        MainActivity.adScheduler = new AdScheduler(RuntimeEnvironment.getApplication(), Constants.AD_SCHEDULE_URL, "*");
    }

    @After
    public void tearDown() {
        close();
        Constants.MODULAR_DRM_SERVER = licenceUrl;
    }

    private PelmetroMWVFragment open(String videoUrl) {
        controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.makeIntent(RuntimeEnvironment.getApplication(), videoUrl, null, null)).setup();
        idle();
        // The fragment is fetched by the video_holder container id after a first idle, which lets
        // pending fragment transactions finish.
        return (PelmetroMWVFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.video_holder);
    }

    private void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Clearing the field makes close() safe to call twice, once by a test and again by
        // tearDown.
        controller = null;
    }

    private PelmetroMWVFragment openReady(String videoUrl) {
        final PelmetroMWVFragment fragment = open(videoUrl);
        // The audio button appears only once playback is ready, so the tests use it as their ready
        // signal.
        waitFor(() -> playerView(fragment).getAudioButton().getVisibility() == View.VISIBLE);
        return fragment;
    }

    private static PlayerView playerView(PelmetroMWVFragment fragment) {
        return fragment.getView().findViewById(R.id.player_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 250 rounds of 20 ms, about 5 s. An interrupt is turned into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Only the latest toast is checked, so an earlier toast with the same prefix does not count
     * once a newer one has appeared.
     */
    private static boolean toastShown(String prefix) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(prefix);
    }

    @Test
    public void modularMpdGetsItsLicenceThenPlaysWithTheBufferCap() {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);

        // The sample asset is 600 s long, reported in milliseconds.
        assertEquals(600000, fragment.getDuration());
        assertTrue(fragment.isPlaying());
        // PlayerActivity caps the buffer at 120 s: 120 s of 600 s ahead of position 0.
        assertEquals(20, fragment.getBufferedPercentage());
        // Moving the looper clock 3 s forward must move playback at least 3000 ms, and no toast
        // means no error was reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(fragment.getCurrentPosition() >= 3000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void playbackReachedIsLoggedAtTheIntervalThePlayerSets() {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        final StringBuilder log = new StringBuilder();
        // Logging is raised to INFO and a root appender collects each rendered message on its own
        // line. Both are undone right after, so later tests stay quiet.
        InShow.setLevel(Level.INFO);
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                log.append(event.getRenderedMessage()).append('\n');
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        Logger.getRootLogger().addAppender(appender);
        // 149 s of 600 s is just under 25 %.
        fragment.seek(149000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        InShow.setLevel(Level.OFF);
        Logger.getRootLogger().removeAppender(appender);
        // The log must hold the 25 % milestone, with spaces on both sides, within 4 s of clock
        // after the seek.
        assertTrue(log.toString(), log.toString().contains(" Playback reached: 25 "));
    }

    @Test
    public void audioChoiceIsSavedAndRestoredOnTheNextOpen() {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        playerView(fragment).getAudioButton().performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"English", "French"}, shadowOf(menu).getItems());
        // Item 1 of the menu is French, and it should be saved when the screen closes.
        shadowOf(menu).clickOnItem(1);
        close();

        fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        // On the next opening, track 1 of type 1 is selected, and it is the French one.
        assertEquals(1, fragment.getCurrentTrack(1));
        assertEquals("fr", fragment.getTracks(1).get(1).getLanguage());
    }

    @Test
    public void captionChoicesReachTheSubtitleViewAndPersist() {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        playerView(fragment).getSubtitleSettingButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        choose(dialog, PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_COLOR, "Yellow");
        choose(dialog, PrefsMediaManager.PREF_KEY_CC_OPTION_BG_OPACITY, "50%");
        choose(dialog, PrefsMediaManager.PREF_KEY_CC_OPTION_EDGE_STYLE, "Outline");
        choose(dialog, PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_SIZE, "200%");
        // The choices take effect only when the positive button is pressed, and the idle lets the
        // subtitle view pick them up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        CaptionStyleCompat style = playerView(fragment).getSubtitleView().getStyle();
        assertEquals(Color.YELLOW, style.foregroundColor);
        assertEquals(0.5f, style.backgroundOpacity, 0f);
        // Outline is edge type 1 in CaptionStyleCompat, and 200% becomes a fractional text size of
        // 2.
        assertEquals(1, style.edgeType);
        assertEquals(2f, playerView(fragment).getSubtitleView().getFractionalTextSize(), 0f);
        close();

        fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        playerView(fragment).getSubtitleSettingButton().performClick();
        // A fresh dialog on the reopened screen must show the saved colour, which proves the
        // choice was stored and not only applied.
        Spinner color = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewWithTag(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_COLOR);
        assertEquals("Yellow", color.getSelectedItem());
    }

    /**
     * Selects the item equal to the value in the spinner tagged with the key. If nothing matches,
     * the selection stays as it was, and if several match, the last one wins.
     */
    private static void choose(AlertDialog dialog, String key, String value) {
        Spinner spinner = dialog.getWindow().getDecorView().findViewWithTag(key);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (value.equals(adapter.getItem(i)))
                spinner.setSelection(i);
    }

    @Test
    public void resumePositionIsStoredOnLeaveAndUsedOnReturn() {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CBC_VIDEO_URL);
        // 5 s of play and then close() store the position, so the next opening must resume at 5000
        // ms or later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        close();

        fragment = openReady(Constants.MODULAR_DEFAULT_CBC_VIDEO_URL);
        assertTrue(fragment.getCurrentPosition() >= 5000);
    }

    @Test
    public void durationPlayedCountsNoGapBeforeALaterRequest() throws Exception {
        PelmetroMWVFragment fragment = openReady(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        // PlayerActivity asked for 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> toastShown("Duration played: 30000 "));
        fragment.pause();
        // The 60 s spent paused must not count as played time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        fragment.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // About 32 s have been played when 40 s is requested. The request must not fire right
        // away, which it would if the paused minute counted. The sleep and idle give a wrong early
        // answer time to appear. Ten more seconds bring play to about 42 s, and then the callback
        // fires.
        fragment.requestOnDurationPlayed(40000);
        Thread.sleep(500);
        idle();
        assertFalse(toastShown("Duration played: 40000 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> toastShown("Duration played: 40000 "));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void errorsAreReportedWithTheirCodes() throws Exception {
        // Pointing the licence server at a path with no licence must produce error 6. A missing
        // manifest gives error 4 and a missing playlist gives error 17.
        Constants.MODULAR_DRM_SERVER = Constants.SERVER + "/no-license-here";
        open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL);
        waitFor(() -> toastShown("Error 6:"));
        close();

        Constants.MODULAR_DRM_SERVER = licenceUrl;
        open(Constants.SERVER + "/content/missing/manifest.mpd");
        waitFor(() -> toastShown("Error 4:"));
        close();

        PelmetroMWVFragment fragment = open(Constants.SERVER + "/content/missing/playlist.m3u8");
        waitFor(() -> toastShown("Error 17:"));

        // A renderer error whose cause has no message
        Field listeners = SimpleExoPlayer.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Player.EventListener listener : (List<Player.EventListener>) listeners.get(playerView(fragment).getPlayer()))
            listener.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, new IllegalStateException()));
        assertTrue(toastShown("Error 6:"));
    }

    @Test
    public void hlsPlaysWithoutLicence() {
        PelmetroMWVFragment fragment = openReady(Constants.MARLIN_MS3_CONTENT_URL);
        // HLS content leaves the shared licence URL null and still plays its 30 s from the clock.
        assertNull(PelmetroMWVFragment.DRM_LICENSE_URL);
        assertEquals(30000, fragment.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(fragment.getCurrentPosition() >= 2000);
    }
}
