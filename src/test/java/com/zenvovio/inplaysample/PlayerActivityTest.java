/*
 * Robolectric tests of PlayerActivity: which player fragment it puts in video_holder for each kind
 * of URL or deep link, how its chat button and chat dialog behave, when the bandwidth-issue
 * warning shows and how the developer-mode (ADB) dialog takes the player's place. Each test builds
 * the activity through open(), which runs the whole lifecycle and drains the main looper, and
 * keeps the controller so that tearDown can destroy a player still open. No MainActivity is
 * launched here, so setUp installs a new static MainActivity.adScheduler, and Constants are
 * snapshotted and restored as in MainActivityTest.
 */
package com.zenvovio.inplaysample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelmetro.inplay.cwv.PelmetroCWVFragment;
import com.pelmetro.inplay.mwv.PelmetroMWVFragment;
import com.pelmetro.inplay.utils.BandwidthIssueDetector;
import com.pelmetro.inplay.vast.AdScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private Map<Field, Object> saved;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        saved = MainActivityTest.saveConstants();
        StubServers.start();
        MainActivity.adScheduler = new AdScheduler(RuntimeEnvironment.getApplication(), Constants.AD_SCHEDULE_URL, "*");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        MainActivityTest.restore(saved);
    }

    /**
     * Overwrites controller, so a test that opens a second activity must first destroy the one
     * before it, or tearDown will miss it.
     */
    private PlayerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private PlayerActivity open(String videoUrl, String subtitlesUrl) {
        // The final makeIntent argument is passed as null in every test here.
        return open(PlayerActivity.makeIntent(RuntimeEnvironment.getApplication(), videoUrl, subtitlesUrl, null));
    }

    private static Fragment content(PlayerActivity activity) {
        // Null when no player fragment was added, which the developer-mode test relies on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.video_holder);
    }

    @Test
    public void routesEachKindOfUrlToItsPlayer() {
        assertTrue(content(open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL, null)) instanceof PelmetroMWVFragment);
        // The Modular URL gives the fragment the Modular licence server through a static field.
        assertEquals(Constants.MODULAR_DRM_SERVER, PelmetroMWVFragment.DRM_LICENSE_URL);
        // Destroyed between cases, so only one player is alive at a time and the next open() gets
        // its own controller.
        controller.pause().stop().destroy();

        assertTrue(content(open(Constants.MARLIN_MS3_CONTENT_URL, null)) instanceof PelmetroMWVFragment);
        // The static licence URL is null again for the Marlin URL, so it is reset on each open and
        // not left over from the case above.
        assertNull(PelmetroMWVFragment.DRM_LICENSE_URL);
        controller.pause().stop().destroy();

        Fragment classic = content(open(Constants.CLASSIC_VIDEO_URL, Constants.CLASSIC_SUBTITLE_URL));
        assertTrue(classic instanceof PelmetroCWVFragment);
        // Only the classic player receives the subtitle URL, as the fragment argument
        // int_subtitles_url.
        assertEquals(Constants.CLASSIC_SUBTITLE_URL, classic.getArguments().getString("int_subtitles_url"));
    }

    @Test
    public void deepLinkPlaysTheUrlParameter() {
        String host = Uri.parse(Constants.SERVER).getAuthority();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication()
                .getString(R.string.int_uri_scheme) + "://play?url=" + host + "/v/x.mpd"));
        assertTrue(content(open(link)) instanceof PelmetroMWVFragment);
        assertEquals("http://" + host + "/v/x.mpd", PelmetroMWVFragment.DRM_CONTENT_URL);
    }

    @Test
    public void chatButtonAndDialog() throws Exception {
        PlayerActivity activity = open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL, null);
        // Waits up to 100 passes of 50 ms for playback to move, so the chat calls below act on a
        // playing player.
        for (int i = 0; i < 100 && ((PelmetroMWVFragment) content(activity)).getCurrentPosition() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View button = activity.findViewById(R.id.intChatButton);
        // The notification shows the chat button's own row, not the player's controls.
        ((View) button.getParent()).setVisibility(View.GONE);
        // The "new" status shows the row and the button, and sets the notify drawable as the
        // button's background.
        activity.returnMsgStatus("new");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.int_ic_chatnotify, shadowOf(button.getBackground()).getCreatedFromResId());

        // These are the values that closing the chat hands on to the inline communicator.
        Constants.COMMUNICATOR_NICKNAME = "viewer";
        Constants.COMMUNICATOR_STATUS = true;
        activity.invokeChat(button);
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat.isShowing());
        // Opening the chat pauses the player.
        assertFalse(((PelmetroMWVFragment) content(activity)).isPlaying());
        // The dialog's communicator page has the bridge.
        View dialogPage = ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(activity, shadowOf((WebView) dialogPage).getJavascriptInterface("PlayerJSInterfacePop"));
        // Closing the chat resumes playback and hands the inline communicator the nickname and status.
        chat.cancel();
        // Idles 3 s of virtual time, so steps the close schedules with a delay have run before
        // playback is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((PelmetroMWVFragment) content(activity)).isPlaying());
        assertEquals("setStatus(\"viewer\", true)",
                shadowOf((WebView) activity.findViewById(R.id.chatWebView)).getLastEvaluatedJavascript());

        // A chat page that fails to load closes the chat as a cancel does.
        activity.invokeChat(button);
        chat = ShadowDialog.getLatestDialog();
        WebView failing = (WebView) ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Calls the dialog WebView's client directly with a load error for the communicator
        // address, as a failed page load would.
        shadowOf(failing).getWebViewClient().onReceivedError(failing, -2, "unreachable", Constants.COMMUNICATOR_SERVER);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isShowing());
        // The failing WebView is destroyed as well as the dialog being dismissed.
        assertTrue(shadowOf(failing).wasDestroyCalled());
        assertTrue(((PelmetroMWVFragment) content(activity)).isPlaying());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the chat only shows a toast and no dialog is opened.
        activity.invokeChat(button);
        assertEquals("No Internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sixBandwidthIssuesWithinTenSecondsWarn() {
        // Players other tests left open, and their reports on another clock, would blur this one.
        ReflectionHelpers.setStaticField(BandwidthIssueDetector.class, "listeners", new ArrayList<>());
        ReflectionHelpers.setStaticField(BandwidthIssueDetector.class, "lastReport", 0L);
        PlayerActivity activity = open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL, null);
        // The clock moves on 31 s before the reports; the six reports that follow come with no
        // time between them, well inside ten seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        for (int i = 0; i < 6; i++)
            BandwidthIssueDetector.onBandwidthIssue();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.int_bandwidthIssue_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());

        // A player that was left warns no more.
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the same activity twice.
        controller = null;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        for (int i = 0; i < 6; i++)
            BandwidthIssueDetector.onBandwidthIssue();
        // The latest dialog is still the first warning, so the destroyed player showed no new one.
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void developerModeDialogStandsInForThePlayer() {
        // With ADB on, the player shows a dialog instead of adding its fragment.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PlayerActivity activity = open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL, null);
        assertNull(content(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The neutral button leaves for the system settings; the results below come back for that
        // request.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back from the settings with ADB still on: the activity closes.
        shadowOf(activity).receiveResult(new Intent(Settings.ACTION_SETTINGS), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // Back from the settings with ADB off: the player starts.
        controller.destroy();
        activity = open(Constants.MODULAR_DEFAULT_CTR_VIDEO_URL, null);
        // ADB is turned off only after open(), so the dialog is shown again and the player is
        // still absent.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pause, result, resume follows Android's order, in which a returning activity receives
        // its result before onResume; the player is added on that path.
        controller.pause();
        shadowOf(activity).receiveResult(new Intent(Settings.ACTION_SETTINGS), Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof PelmetroMWVFragment);
    }
}
