/*
 * Robolectric tests run against StubServers: AdLayout picks and plays a catalog's pre-roll with
 * its banner and headset prompt, falls back to a backup catalog, survives a failed fetch with no
 * listener, and Ad reads catalog dates in a given pattern. Playback events are simulated by
 * calling the shadow VideoView's prepared and completion listeners directly.
 */
package com.pelmetro.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelmetro.adlib.utils.Ad;
import com.pelmetro.inplay.R;
import com.zenvovio.inplaysample.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutTest {

    /** Plays the layout and waits until its video view has been given the ad's path. */
    private static ShadowVideoView play(AdLayout layout) throws InterruptedException {
        layout.play();
        ShadowVideoView video = shadowOf((VideoView) layout.getChildAt(0));
        // Up to 50 rounds of idling the main looper and sleeping 100 ms, about 5 s, give
        // background work time to post back; the shadow is returned even when no path arrived, so
        // the caller's assertion reports the failure.
        for (int i = 0; i < 50 && video.getVideoPath() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return video;
    }

    @Test
    public void playsTheCatalogsValidPreRollWithItsBannerMutedWithoutHeadset() throws Exception {
        StubServers.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the level the test later expects to be restored after the headset prompt.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        final StringBuilder events = new StringBuilder();
        AdLayout layout = AdLayout.newInstance(activity, new AdLayout.AdPlaybackListener() {
            public void onAdStarted() { events.append("started "); }
            public void onAdFinished() { events.append("finished "); }
            public void onAdError(MediaPlayer mp, int what, int extra) { events.append("error "); }
        }, Constants.SERVER + "/ads/catalog.xml");
        ShadowVideoView video = play(layout);
        // Of an open-ended, a valid, an expired, a future and a section-preview ad, the last
        // valid one in catalog order.
        assertEquals(Constants.SERVER + "/ads/catalog-preroll.mp4", video.getVideoPath());
        // The banner is the layout's last child and the video view its first, which play relies
        // on.
        TextView banner = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Brought to you by the sample sponsor", banner.getText().toString());

        // With no headset, playing muted the music stream and opened the warning dialog.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.int_headset_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Plugging in a headset before confirming makes the dialog restore the earlier volume of
        // 5.
        audio.setWiredHeadsetOn(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Fires prepare and completion by hand; each must reach the listener exactly once for the
        // event string to match.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("started finished ", events.toString());
    }

    @Test
    public void backupAdsLiveBesideTheBackupCatalogAndAFailedFetchNeedsNoListener() throws Exception {
        StubServers.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A catalog with no ad nodes in another folder: the backup's ads are played.
        AdLayout layout = AdLayout.newInstance(activity, null, Constants.SERVER + "/content/ctr/manifest.mpd");
        // The backup is set before play, so the fallback is in place when the main catalog yields
        // no ad.
        layout.setBakCatalog(Constants.SERVER + "/ads/catalog.xml");
        ShadowVideoView video = play(layout);
        assertEquals(Constants.SERVER + "/ads/catalog-preroll.mp4", video.getVideoPath());

        // No assertion follows: the test passes if the failed fetch, idled through for about 1 s,
        // throws nothing with a null listener.
        AdLayout.newInstance(activity, null, Constants.SERVER + "/ads/missing.xml").play();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void catalogDatesFollowTheDateFormatAndBlankIsNoBound() throws Exception {
        Element ad = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<ad><name>a.mp4</name><startDate>31/12/2020</startDate><endDate> </endDate></ad>".getBytes("UTF-8")))
                .getDocumentElement();
        // The second argument is the date pattern applied to startDate and endDate.
        Ad parsed = new Ad(ad, "dd/MM/yyyy");
        // Both dates are parsed in the default time zone, so the comparison holds wherever the
        // test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-12-31"), parsed.getStartDate());
        // A blank endDate is read as no bound, giving null rather than a ParseException.
        assertNull(parsed.getEndDate());
        try {
            // 31/12/2020 fails yyyy-MM-dd at its first '/', where the pattern needs '-'.
            new Ad(ad, "yyyy-MM-dd");
            throw new AssertionError("a date out of the format was read");
        } catch (ParseException expected) {
            // AdLayout then reports the catalog as failed instead of giving the ad a wrong bound.
        }
    }
}
