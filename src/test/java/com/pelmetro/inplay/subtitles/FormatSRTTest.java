/*
 * Checks FormatSRT.parseFile on SRT text held in memory. The test reads the resulting
 * TimedTextObject's captions (start and end in milliseconds, and text) and its warnings. The first
 * test covers time formats, line endings and multi-line text. The second shows that a bad block
 * adds a warning and is dropped while later blocks are kept, and that input with no caption at all
 * throws FatalParsingException.
 */
package com.pelmetro.inplay.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelmetro.inplay.subtitles.converter.subtitleFile.FatalParsingException;
import com.pelmetro.inplay.subtitles.converter.subtitleFile.FormatSRT;
import com.pelmetro.inplay.subtitles.converter.subtitleFile.TimedTextObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class FormatSRTTest {

    private static TimedTextObject parse(String srt) throws Exception {
        // The text is encoded as UTF-8, so the leading U+FEFF in the first test reaches the parser
        // as its three UTF-8 bytes.
        return new FormatSRT().parseFile("test.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
    }

    private static void assertCaption(TimedTextElement caption, int start, int end, String text) {
        assertEquals(start, caption.start);
        assertEquals(end, caption.end);
        assertEquals(text, caption.text);
    }

    @Test
    public void timesAndMultiLineText() throws Exception {
        // Mixes CRLF and LF line endings, a period before the milliseconds, padded text lines, and
        // a block with no blank line before the next index. The first block's 01:02:03,004 works
        // out as 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        TimedTextObject tto = parse("\uFEFF1\r\n01:02:03,004 --> 01:02:05,600\r\nFirst\r\n\r\n"
                + "2\n00:00:00.250 --> 00:00:01,000\nTwo\n  lines  \n3\n00:10:00,000 --> 00:10:01,000\nNo blank line before\n");
        assertEquals(3, tto.captions.size());
        // By start time, whatever the file's order
        assertCaption(tto.captions.get(0), 250, 1000, "Two\nlines");
        assertCaption(tto.captions.get(1), 600000, 601000, "No blank line before");
        assertCaption(tto.captions.get(2), 3723004, 3725600, "First");
    }

    @Test
    public void brokenBlocksAreSkippedAndTheRestKept() throws Exception {
        // Blocks 1 to 3 are each dropped for one reason: a time without milliseconds, an end
        // before its start, and a block with no text line.
        TimedTextObject tto = parse("1\n00:00:01 --> 00:00:02\nno milliseconds\n\n"
                + "2\n00:00:05,000 --> 00:00:04,000\nends before it starts\n\n"
                + "3\n00:00:06,000 --> 00:00:07,000\n\n"
                + "4\n00:00:08,000 --> 00:00:09,000\nkept\n");
        assertEquals(1, tto.captions.size());
        assertCaption(tto.captions.get(0), 8000, 9000, "kept");
        assertEquals(4, tto.warnings.size());

        try {
            parse("<html><body>Not found</body></html>");
            fail("a file without any caption must not parse");
        } catch (FatalParsingException expected) {
        }
    }
}
