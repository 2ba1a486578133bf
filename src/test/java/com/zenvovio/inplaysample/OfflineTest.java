/*
 * Robolectric tests of the offline path, in which the page's bridge downloads the sample DASH
 * (Modular) or classic content, checks for it, plays it from local storage and deletes it. The
 * files are fetched by the download-service shadow on a worker thread, so the helpers alternate
 * draining the main looper in virtual time with short real sleeps until a condition holds. play()
 * builds the PlayerActivity from the intent the page started and waits until its fragment is
 * playing. Constants are snapshotted and restored as in MainActivityTest, and tearDown destroys
 * the player only when a test opened one.
 */
package com.zenvovio.inplaysample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.cwv.PelmetroCWVFragment;
import com.pelmetro.inplay.downloader.OfflineLicenseDownloader;
import com.pelmetro.inplay.mwv.PelmetroMWVFragment;
import com.pelmetro.inplay.vast.AdScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    // No test name holds "Download": Robolectric names the files folder after the test, and the
    // code keys a downloaded file by its path from the first "Download" on.

    private Map<Field, Object> saved;
    private MainActivity main;
    private JavaScriptInterface page;
    /**
     * Null unless play() was called; tearDown tests for that before it destroys the player.
     */
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        saved = MainActivityTest.saveConstants();
        StubServers.start();
        open();
    }

    /**
     * Builds a fresh MainActivity and fetches its bridge again; a test calls it a second time to
     * act as a reopened app working on files left by the first one.
     */
    private void open() {
        Context context = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        page = (JavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webView))
                .getJavascriptInterface(MainActivity.JS_BRIDGE);
    }

    @After
    public void tearDown() throws Exception {
        if (player != null)
            player.pause().stop().destroy();
        MainActivityTest.restore(saved);
    }

    /** Runs the main looper until the download is done; true if its progress showed on the way. */
    private boolean awaitDownload(BooleanSupplier done) throws Exception {
        // Up to 300 passes, each idling 50 ms of virtual time and sleeping 50 ms of real time,
        // which is about 15 s of wall time. The loop stops early only when progress has been seen
        // and the condition holds, so a download that ends before any progress text shows runs
        // every pass before the assertion.
        TextView progress = main.findViewById(R.id.downloadProgress);
        boolean progressShown = false;
        for (int i = 0; i < 300 && !(progressShown && done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Stays true once set, since the text later changes to "Download finished".
            progressShown |= progress.getText().toString().startsWith("Downloading: ");
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        return progressShown;
    }

    /** Opens the player the page started; waits until the fragment plays (MWV: until its position moves). */
    private void play(Class<? extends PelmetroPlayerFragment> fragmentClass, boolean positionMoves) throws Exception {
        // Takes the intent the page's play call started; the shadow removes it from its queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Installs a new static scheduler before the player is built, as PlayerActivityTest.setUp
        // does.
        MainActivity.adScheduler = new AdScheduler(RuntimeEnvironment.getApplication(), Constants.AD_SCHEDULE_URL, "*");
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Fragment content = player.get().getSupportFragmentManager().findFragmentById(R.id.video_holder);
        assertTrue(fragmentClass.isInstance(content));
        PelmetroPlayerFragment fragment = (PelmetroPlayerFragment) content;
        // Polls up to 100 times, idling 100 ms of virtual time and sleeping 20 ms of real time
        // each pass. MWV is done once its position has moved past 0; classic is done once
        // isPlaying is true.
        for (int i = 0; i < 100 && !(positionMoves ? fragment.getCurrentPosition() > 0 : fragment.isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The latest toast becomes the failure message, so an error the player showed appears in
        // the report.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), positionMoves ? fragment.getCurrentPosition() > 0 : fragment.isPlaying());
    }

    @Test
    public void modularOfflinePair() throws Exception {
        page.download4MWV();
        TextView progress = main.findViewById(R.id.downloadProgress);
        // Done means the text is exactly "Download finished" and a key for the local manifest is
        // stored.
        assertTrue(awaitDownload(() -> "Download finished".contentEquals(progress.getText())
                && OfflineLicenseDownloader.isOfflineKeyAvailable(Constants.LOCAL_MODULAR_VIDEO_URL, main)));
        String local = Constants.LOCAL_MODULAR_VIDEO_URL;
        assertTrue(local.startsWith("file://") && local.endsWith("/content/ctr/manifest.mpd"));
        File folder = new File(local.substring(7)).getParentFile();
        // Every file of the package must exist and be non-empty; File.length() gives 0 for a file
        // that is missing.
        for (String name : new String[] {"manifest.mpd", "video_480.mp4", "video_720.mp4", "audio_fr.mp4", "thumbs.png"})
            assertTrue(name, new File(folder, name).length() > 0);
        assertTrue(OfflineLicenseDownloader.isOfflineKeyAvailable(local, main));
        assertTrue(page.getLocalfileStatus("Widevine Modular"));

        // The stored key plays it: a licence server that can't be reached is never asked.
        Constants.MODULAR_DRM_SERVER = Constants.SERVER + "/no-licence-here";
        page.offlinePlay4MWV("MODULAR-CTR");
        play(PelmetroMWVFragment.class, true);
        // The fragment's static content URL is the local file URL, not the server's manifest.
        assertEquals(local, PelmetroMWVFragment.DRM_CONTENT_URL);

        // Deleted after the app is reopened.
        open();
        // Deletion goes through the new activity's bridge, so it does not depend on state held by
        // the first activity.
        page.delete4MWV();
        assertFalse(new File(folder, "video_480.mp4").exists());
        assertFalse(page.getLocalfileStatus("Widevine Modular"));
    }

    @Test
    public void classicOfflinePair() throws Exception {
        page.download4CWV();
        TextView progress = main.findViewById(R.id.downloadProgress);
        // Classic completion is judged by the page's own local-file status rather than by a stored
        // key.
        assertTrue(awaitDownload(() -> "Download finished".contentEquals(progress.getText())
                && page.getLocalfileStatus("Widevine Classic")));
        File file = new File(Constants.LOCAL_CLASSIC_VIDEO_URL.substring(7));
        assertTrue(file.length() > 0);
        // The completion notification opens the app, and has the small icon the platform asks for.
        Notification done = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertTrue(done.getSmallIcon() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        page.offlinePlay4CWV();
        // Classic playback is checked with isPlaying instead of the position.
        play(PelmetroCWVFragment.class, false);

        page.delete4CWV();
        assertFalse(file.exists());
        assertFalse(page.getLocalfileStatus("Widevine Classic"));
        // The finished download lets the next one start.
        page.download4CWV();
        // The second download need not show progress: only the result of awaitDownload is ignored
        // here, and its own assertion still requires the status.
        assertTrue(awaitDownload(() -> page.getLocalfileStatus("Widevine Classic")));
    }

    @Test
    public void aClearManifestHasNoOfflineKey() throws Exception {
        File clear = new File(main.getFilesDir(), "clear.mpd");
        // A manifest with no content-protection element at all, written straight into the files
        // folder.
        java.nio.file.Files.write(clear.toPath(), "<MPD><Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\"/></AdaptationSet></Period></MPD>".getBytes("UTF-8"));
        assertFalse(OfflineLicenseDownloader.isOfflineKeyAvailable("file://" + clear.getPath(), main));
    }

    @Test
    public void onlyTheSampleWithANetwork() throws Exception {
        // Points the DASH settings at content other than the sample, so the download below is
        // refused with a toast before anything is enqueued.
        page.config(null, null, Constants.SERVER + "/content/other/manifest.mpd", Constants.SERVER + "/license", "", "", "AES-CTR");
        page.download4MWV();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The offline function is only available with the sample content"));

        // A null active network makes the classic download stop at the connection check, with a
        // different toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.download4CWV();
        assertEquals("Please check Internet connection", ShadowToast.getTextOfLatestToast());
    }
}
