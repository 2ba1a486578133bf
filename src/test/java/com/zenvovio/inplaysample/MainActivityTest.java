/*
 * Robolectric tests that launch MainActivity through the app's launcher intent and then drive its
 * WebView page by calling the JavaScript bridge object the activity registers, the same object the
 * page's script reaches. The bridge calls rewrite static fields of Constants. Each test therefore
 * snapshots those fields in @Before and writes them back in @After, so one test's settings never
 * carry into the next in the same JVM. The other test classes in this package reuse the two static
 * helpers for the same purpose.
 */
package com.zenvovio.inplaysample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private JavaScriptInterface page;

    /** Saves the sample's settings, which the page changes, so each test starts from the defaults. */
    static Map<Field, Object> saveConstants() throws Exception {
        // Only public non-final fields are kept, since the finals never change and Field.set could
        // not write them back. get(null) presumes every such field is static; an instance field
        // would make it throw.
        Map<Field, Object> saved = new HashMap<>();
        for (Field field : Constants.class.getFields())
            if (!Modifier.isFinal(field.getModifiers()))
                saved.put(field, field.get(null));
        return saved;
    }

    /**
     * Writes each saved value back, including nulls, so a field the page set from null is cleared
     * again.
     */
    static void restore(Map<Field, Object> saved) throws Exception {
        for (Map.Entry<Field, Object> entry : saved.entrySet())
            entry.getKey().set(null, entry.getValue());
    }

    private Map<Field, Object> saved;

    @After
    public void restoreConstants() throws Exception {
        // Runs even when the test failed, because @After always follows the test body.
        restore(saved);
    }

    @Before
    public void launch() throws Exception {
        saved = saveConstants();
        // Started before the activity is built, because the activity's start-up already begins
        // loading the ad schedule that startLoadsTheAdSchedule waits for.
        StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so the WebView
        // has loaded its first URL when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        String html = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        // Guards that the bundled page still reads classic subtitles through getDefClassicSubs on
        // the bridge, so a rename on either side fails here rather than silently in the page.
        assertTrue(html.contains("'Classic subtitles: ' + INPLAY.getDefClassicSubs()"));
        // Null if nothing was registered under MainActivity.JS_BRIDGE, which the next assertion
        // catches.
        page = (JavaScriptInterface) webView.getJavascriptInterface(MainActivity.JS_BRIDGE);
        assertNotNull(page);
    }

    @Test
    public void startLoadsTheAdSchedule() throws Exception {
        assertNotNull(MainActivity.adScheduler);
        // The schedule arrives asynchronously, so each pass drains the main looper and then sleeps
        // for 100 ms of real time; 50 passes give it about 5 s before the index below fails on a
        // null array.
        for (int i = 0; i < 50 && MainActivity.adScheduler.getAdScheduleTimesS() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The first scheduled time is 0 s, an ad at the very start.
        assertEquals(0, MainActivity.adScheduler.getAdScheduleTimesS()[0]);
    }

    @Test
    public void configThenPlayModularOpensThePlayerWithTheAd() {
        String mpd = Constants.SERVER + "/content/cbc/manifest.mpd";
        page.config(Constants.SERVER + "/ads/preroll.xml", "", mpd, Constants.SERVER + "/license?who=me", "", "", "AES-CTR");
        // The second call names classic content with a null last argument; the assertions below
        // show it keeps the DASH values from the first call and replaces only the classic URL and
        // the portal.
        page.config(Constants.SERVER + "/ads/preroll.xml", "", Constants.SERVER + "/x/other.wvm",
                Constants.SERVER + "/cwvdrm2", "portal2", "", null);
        assertTrue(page.getDefAdStatus());
        assertEquals(mpd, page.getDefDashContent());
        assertEquals(Constants.SERVER + "/license?who=me", page.getDefDashServer());
        assertEquals(Constants.SERVER + "/x/other.wvm", page.getDefClassicContent());
        assertEquals("portal2", page.getDefPortal());

        // The page starts PlayerActivity with the DASH manifest as videoUrl and the ad URL as
        // adUrl; the shadow application records that intent instead of starting the activity.
        page.playClick("MODULAR-CTR");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mpd, started.getStringExtra("videoUrl"));
        assertEquals(Constants.SERVER + "/ads/preroll.xml", started.getStringExtra("adUrl"));

        // A null ad URL turns the ad status off.
        page.config(null, null, mpd, Constants.SERVER + "/license", "", "", "AES-CTR");
        assertFalse(page.getDefAdStatus());
    }

    @Test
    public void watermarkNicknameAndProgress() {
        // Size and opacity come in as strings from the page and are read back as ints.
        page.configWatermark("40", "50");
        assertEquals(40, page.getWatermarkSize());
        assertEquals(50, page.getWatermarkOpacity());

        // The status arrives as the string "true" and is read back as a boolean.
        page.setNickname("viewer", "true");
        assertEquals("viewer", page.getNickname());
        assertTrue(page.getCommunicatorStatus());

        // updateProgress is static and does not touch the view directly; the looper must be
        // drained before the TextView shows 42.
        MainActivity.updateProgress(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.downloadProgress)).getText().toString().contains("42"));
    }
}
