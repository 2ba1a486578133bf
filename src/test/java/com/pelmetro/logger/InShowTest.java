/*
 * Checks InShow's log4j setup. Lines at INFO and above go to a file named LOG_ plus today's date
 * under the app's files directory, carrying user, media and pre-roll ids. With transfer switched
 * on, callAsynchronousTask rotates the live file aside and posts its warning and error lines to
 * the error API and its info lines to the info API. It then deletes the sent file. setUp sets the
 * root level and works out the file path, and tearDown turns transfer and logging off.
 */
package com.pelmetro.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvovio.inplaysample.Constants;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.LogCollector;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class InShowTest {

    private Logger logger;
    private File logFile;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        logger = InShow.getLogger(context, InShowTest.class);
        InShow.setRootLevel(Level.INFO);
        // The expected path uses the same dated name the logger writes, built from the current
        // local date in yyyy-MM-dd form.
        logFile = new File(context.getFilesDir(), "log/LOG_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    @After
    public void tearDown() {
        // The timers callAsynchronousTask starts live as long as the process: leave them idle.
        InShow.setLogTransferSwitch(false);
        // Level.OFF stops the logger writing during tests that run after this one.
        InShow.setRootLevel(Level.OFF);
    }

    @Test
    public void writesInfoLinesWithMediaIdToTheDatedFile() throws Exception {
        InShow.setMediaId("media-42");
        logger.info("playback started");
        logger.debug("not at INFO");

        String log = read(logFile);
        // Ids that were never set print as N/A; only the media id was set here.
        assertTrue(log, log.contains("INFO  [UserId] N/A [MediaId] media-42 [PrerollId] N/A"));
        assertTrue(log.contains("playback started"));
        assertFalse(log.contains("not at INFO"));
    }

    @Test
    public void rotatesAsideThenSendsErrorAndInfoLinesAndDeletesTheSentFile() throws Exception {
        StubServers.start();
        InShow.setLogTransferSwitch(true);
        // A 5 s rotation falls within the wait loop below, so one rotation and its upload happen
        // during the test.
        InShow.setRotationInterval(5000);
        // Longer than the test: only the upload that follows a rotation runs here.
        InShow.setTransmissionInterval(600000);
        InShow.setDestinationErrorApi(Constants.SERVER + "/collector/error");
        InShow.setDestinationInfoApi(Constants.SERVER + "/collector/info");
        logger.warn("slow network");
        logger.error("licence refused");
        logger.info("playback started");

        InShow.callAsynchronousTask();
        // Waits at most 200 turns of 50 ms, about 10 s, for the info upload to arrive and the
        // rotated file to be deleted.
        for (int i = 0; i < 200 && (LogCollector.received("/collector/info").isEmpty() || sentFileLeft()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<String> errors = LogCollector.received("/collector/error");
        List<String> infos = LogCollector.received("/collector/info");
        assertEquals(1, errors.size());
        // WARN and ERROR lines travel together in the single error upload; the INFO line goes only
        // to the info upload.
        assertTrue(errors.get(0).contains("slow network") && errors.get(0).contains("licence refused"));
        assertFalse(errors.get(0).contains("playback started"));
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).contains("playback started") && !infos.get(0).contains("slow network"));
        assertFalse(sentFileLeft());
        // The live file started again empty and takes the next lines.
        logger.info("after rotation");
        String log = read(logFile);
        assertTrue(log.contains("after rotation") && !log.contains("playback started"));
    }

    private boolean sentFileLeft() {
        // list returns null when the directory does not exist, which counts as no file left.
        String[] names = logFile.getParentFile().list();
        for (String name : names == null ? new String[0] : names) {
            // A rotated file keeps the .txt name with .1 appended.
            if (name.endsWith(".txt.1")) return true;
        }
        return false;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
