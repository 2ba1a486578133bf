/*
 * Groups small rule checks for utility classes. They cover SecurityUtils hashing and its su
 * lookup, Track language normalisation, Utils.addToMap ordering, LogUtils file output, and
 * BandwidthIssueDetector's counting window and report timeout. The su command is a mutable static,
 * so it is restored in a finally block. The detector listener is removed at the end of its test.
 */
package com.pelmetro.inplay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pelmetro.logger.InShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void md5KeepsLeadingZeros() {
        // The expected hash for "a" begins with a 0. A hex conversion that dropped leading zeros
        // would give 31 characters instead of 32.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", SecurityUtils.MD5("a"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SecurityUtils.MD5(""));
    }

    @Test
    public void aSuLookupThatFindsNothingIsNoRoot() {
        String[] which = SecurityUtils.ExecShell.SHELL_CMD.check_su_binary.command;
        // "true" exits successfully and prints nothing, so the check gets an empty result to
        // judge.
        SecurityUtils.ExecShell.SHELL_CMD.check_su_binary.command = new String[] {"true"};
        try {
            assertFalse(SecurityUtils.checkRootMethod3());
        } finally {
            SecurityUtils.ExecShell.SHELL_CMD.check_su_binary.command = which;
        }
    }

    @Test
    public void bibliographicLanguageCodesBecomeTerminologyCodes() {
        // Three-letter bibliographic codes are rewritten to their terminology forms: "ger" becomes
        // "deu" and "chi" becomes "zho".
        assertEquals("deu", new Track("1", "ger").getLanguage());
        assertEquals("zho", new Track("1", "chi").getLanguage());
        // A two-letter code stays as given. For a code the platform can name, that name wins over
        // the one passed in.
        assertEquals("en", new Track("1", "en", "Other").getLanguage());
        assertEquals("English", new Track("1", "en", "Other").getLanguageName());
        // A code without a display name takes the caller's name.
        assertEquals("Klingon", new Track("1", "xyz", "Klingon").getLanguageName());
        assertNull(new Track("1", null).getLanguageName());
    }

    @Test
    public void addToMapInsertsAtIndexBelowTheSize() {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        // Traced: "b" at 0 gives [b]. "a" at 0 gives [a, b]. "x" at 1 gives [a, x, b]. "end" at 3
        // and "neg" at -1 are not below the size or are negative, so they are not added. The
        // second "b" leaves both the order and the value 2 unchanged.
        Utils.addToMap(map, 0, "b", 2);
        Utils.addToMap(map, 0, "a", 1);
        Utils.addToMap(map, 1, "x", 9);
        Utils.addToMap(map, 3, "end", 0);
        Utils.addToMap(map, -1, "neg", 0);
        Utils.addToMap(map, 0, "b", 5);
        assertEquals("[a, x, b]", new ArrayList<>(map.keySet()).toString());
        assertEquals(Integer.valueOf(2), map.get("b"));
    }

    @Test
    public void logUtilsWritesMessagesAndStackToTheLogFile() throws Exception {
        LogUtils.startLoggingToFile(RuntimeEnvironment.getApplication(), false);
        LogUtils.e("Tag", "boom", new IllegalStateException("bad state"));
        LogUtils.d("Tag", "step");
        LogUtils.finishLoggingToFile(RuntimeEnvironment.getApplication());
        // Reads the first file in int_logs under external storage, so the test expects this run's
        // log to be the only one there.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "int_logs").listFiles();
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(": LogUtils: Logging started"));
        // An error with a throwable writes the message, then the exception's toString on the next
        // line.
        assertTrue(text, text.contains(": Tag: boom\njava.lang.IllegalStateException: bad state"));
        assertTrue(text, text.contains(": Tag: step"));
    }

    @Test
    public void detectorReportsMoreThanCountIssuesInTheWindowThenWaitsTheTimeout() {
        // Sets up InShow logging before the detector is used.
        InShow.getLogger(RuntimeEnvironment.getApplication(), UtilityRulesTest.class);
        final int[] reports = {0};
        BandwidthIssueDetector.BandwidthIssueListener listener = () -> reports[0]++;
        BandwidthIssueDetector.addBandwidthIssueListener(listener);
        BandwidthIssueDetector.setTimeLimit(10000);
        BandwidthIssueDetector.setCountLimit(5);
        BandwidthIssueDetector.setReportTimeout(30000);
        ShadowSystemClock.advanceBy(Duration.ofHours(10));

        // Six issues 2.1 s apart: the first is out of the 10 s window when the sixth comes.
        issues(6, 2100);
        assertEquals(0, reports[0]);
        // The seventh issue comes at 13.1 s. The window from 3.1 s now holds six issues, which is
        // more than 5, so one report is made.
        issues(1, 500);
        assertEquals(1, reports[0]);
        // Within 30 s of a report issues are dropped; after it, six quick ones report again.
        issues(6, 1000);
        assertEquals(1, reports[0]);
        // The six issues 1 s apart all came within 30 s of the report and were dropped. After 30
        // more seconds, six issues 100 ms apart exceed the count again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        issues(6, 100);
        assertEquals(2, reports[0]);
        BandwidthIssueDetector.removeBandwidthIssueListener(listener);
    }

    private static void issues(int count, long gapMs) {
        // The clock moves before each issue, so even the first issue comes gapMs after the
        // previous call.
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gapMs));
            BandwidthIssueDetector.onBandwidthIssue();
        }
    }
}
