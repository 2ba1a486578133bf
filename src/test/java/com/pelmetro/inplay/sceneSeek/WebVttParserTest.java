/*
 * Checks WebVttParser against WebVTT text held in memory. parse reads a whole track from a stream.
 * getThumbnailDetail then maps a playback time in milliseconds to the image URL and, for #xywh
 * fragments, to the tile rectangle inside that image. One test looks up cues at their edges, in
 * gaps and at times past an hour, then reparses the same parser with a track that has no cues. The
 * other test feeds malformed inputs that must each throw IOException.
 */
package com.pelmetro.inplay.sceneSeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmetro.inplay.sceneSeek.model.ThumbnailDetail;
import com.pelmetro.inplay.sceneSeek.webVtt.WebVttParser;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebVttParserTest {

    private static InputStream vtt(String text) {
        // getBytes() encodes with the platform default charset, so the leading U+FEFF in the first
        // test becomes that charset's bytes.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void cuesGiveTheImageAndTileCoveringAPosition() throws IOException {
        WebVttParser parser = new WebVttParser();
        // parse has to pass over several things here: a byte order mark, text after WEBVTT on the
        // header line, a NOTE block, a cue identifier line and cue settings after the end time. It
        // answers true for this track and false for the cue-less one below.
        assertTrue(parser.parse(vtt("\uFEFFWEBVTT thumbnails\n\nNOTE sprites\n\n"
                + "00:05.000 --> 00:10.000\nsprite-a.png#xywh=0,0,16,9\n\n"
                + "cue-2\n00:10.000 --> 01:00:10.500 align:start\nsprite-b.png#xywh=32,18,16,9\n\n"
                + "01:00:20.000 --> 01:00:30.000\nwhole.png\n"), true));

        ThumbnailDetail first = parser.getThumbnailDetail(5000);
        assertEquals("sprite-a.png", first.getUrl());
        assertEquals(0, first.getX());
        assertEquals(16, first.getWidth());
        assertEquals(9, first.getHeight());
        // The end of a cue belongs to the next one; hours count in the times.
        ThumbnailDetail second = parser.getThumbnailDetail(10000);
        assertEquals("sprite-b.png", second.getUrl());
        assertEquals(32, second.getX());
        assertEquals(18, second.getY());
        // 3610499 ms is 01:00:10.499. That is one millisecond before the second cue's end of
        // 3600000 + 10500 = 3610500, so the cue still covers it.
        assertEquals("sprite-b.png", parser.getThumbnailDetail(3610499).getUrl());
        // Without #xywh the whole image is the thumbnail.
        assertEquals("whole.png", parser.getThumbnailDetail(3625000).getUrl());
        // A cue with no tile reports -1 for its width.
        assertEquals(-1, parser.getThumbnailDetail(3625000).getWidth());

        // Before the first cue, in a gap and after the last: none.
        assertNull(parser.getThumbnailDetail(4999));
        // 3610500 is the second cue's exact end, and the third cue only starts at 3620000, so this
        // time falls in the gap.
        assertNull(parser.getThumbnailDetail(3610500));
        assertNull(parser.getThumbnailDetail(3630000));

        // A track without cues finds nothing and forgets the earlier track.
        assertFalse(parser.parse(vtt("WEBVTT\n\n"), true));
        assertNull(parser.getThumbnailDetail(5000));
    }

    @Test
    public void brokenFilesFailTheParse() {
        // Each entry breaks one rule. In order: an empty stream, no WEBVTT header, a one-digit
        // minute field, a missing end time, an xywh with only three numbers, and a cue with no
        // image line.
        String[] broken = {
                "",
                "<html>not found</html>\n",
                "WEBVTT\n\n00:1.000 --> 00:02.000\na.png\n",
                "WEBVTT\n\n00:01.000 -->\na.png\n",
                "WEBVTT\n\n00:01.000 --> 00:02.000\na.png#xywh=1,2,3\n",
                "WEBVTT\n\n00:01.000 --> 00:02.000\n",
        };
        for (String text : broken) {
            try {
                new WebVttParser().parse(vtt(text), true);
                fail("parsed: " + text);
            } catch (IOException expected) {
            }
        }
    }
}
