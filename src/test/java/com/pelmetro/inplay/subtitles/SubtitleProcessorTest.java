/*
 * Drives SubtitleProcessor.loadSubtitles end to end against URLs on Constants.SERVER. load turns
 * the listener's asynchronous callback into a return value: either the caption list or the Integer
 * error code. It runs the Robolectric main looper until a result arrives. The test can then tell a
 * download failure (ERROR_LOAD) from a parse failure (ERROR_PARSE).
 */
package com.pelmetro.inplay.subtitles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvovio.inplaysample.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SubtitleProcessorTest {

    private static Object load(String url) throws Exception {
        // Collects whichever callback fires; the caller casts the first entry to a list or
        // compares it with an error code.
        final List<Object> result = new ArrayList<>();
        new SubtitleProcessor().loadSubtitles(url, new LoadingResultListener() {
            @Override
            public void onSuccess(List<TimedTextElement> captions) {
                result.add(captions);
            }

            @Override
            public void onFailure(int error) {
                result.add(error);
            }
        });
        // Runs at most 100 turns of 20 ms, about 2 s. Idling the main looper lets callbacks posted
        // to it run. If no callback comes, result.get(0) throws IndexOutOfBoundsException and the
        // test fails there.
        for (int i = 0; i < 100 && result.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get(0);
    }

    @Test
    public void downloadsAndParsesOrTellsWhichStepFailed() throws Exception {
        StubServers.start();
        List<?> captions = (List<?>) load(Constants.SERVER + "/content/classic/sample_es.srt");
        assertEquals(3, captions.size());
        assertEquals("Diez segundos,\ndos líneas.", ((TimedTextElement) captions.get(1)).text);

        assertEquals(SubtitleProcessor.ERROR_LOAD, load(Constants.SERVER + "/content/classic/missing.srt"));
        // CLASSIC_SUBTITLE_URL downloads but does not parse as SRT, so the code is ERROR_PARSE
        // rather than ERROR_LOAD.
        assertEquals(SubtitleProcessor.ERROR_PARSE, load(Constants.CLASSIC_SUBTITLE_URL));
    }
}
