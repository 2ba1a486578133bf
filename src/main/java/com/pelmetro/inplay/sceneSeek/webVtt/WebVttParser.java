/*
 * Parses a WebVTT thumbnail track into an in-memory cue list, then answers lookups by position.
 * parse checks the header, groups the following lines into blank-line-separated blocks and hands
 * each block to readBlock. readBlock finds the timing line, converts both timestamps to
 * milliseconds and splits the image name from an optional tile fragment into a ThumbnailDetail.
 * The cue list is the only state; each parse rebuilds it, and getThumbnailDetail scans it in file
 * order.
 */
package com.pelmetro.inplay.sceneSeek.webVtt;

import com.pelmetro.inplay.sceneSeek.model.ThumbnailDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a WebVTT thumbnail track: after the "WEBVTT" line, blocks separated by blank lines, each
 * cue an optional identifier, a "start --> end" line ([hh:]mm:ss.ttt) and the image name, which may
 * end in "#xywh=x,y,w,h" for a tile of a sprite. Blocks without a timing line (NOTE, STYLE, ...)
 * are skipped.
 */
public class WebVttParser {

    /**
     * Hours are optional and may have any number of digits; minutes and seconds need two digits
     * and milliseconds three, as in "01:02.500" or "1:00:02.500".
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");
    /**
     * Accepts an optional "pixel:" unit; percent units or negative numbers do not match, and the
     * parse then fails.
     */
    private static final Pattern XYWH = Pattern.compile("xywh=(?:pixel:)?(\\d+),(\\d+),(\\d+),(\\d+)");

    private final List<Cue> cues = new ArrayList<>();

    /**
     * Reads the track, replacing the cues of an earlier parse, and closes the stream when
     * closeStream is set. Returns whether the track holds any cue; throws IOException for a file
     * that is not WebVTT or a cue it cannot read.
     */
    public boolean parse(InputStream inputStream, boolean closeStream) throws IOException {
        cues.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String line = reader.readLine();
            // A UTF-8 byte order mark survives decoding as U+FEFF and would otherwise fail the
            // header check.
            if (line != null && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // The header must be exactly WEBVTT, or WEBVTT followed by a space or tab and more
            // text; "WEBVTTX" is refused.
            if (line == null || !(line.equals("WEBVTT") || line.startsWith("WEBVTT ") || line.startsWith("WEBVTT\t"))) {
                throw new IOException("Not a WebVTT file");
            }

            List<String> block = new ArrayList<>();
            do {
                line = reader.readLine();
                // End of input also closes the last block, so a file without a trailing blank line
                // still yields its final cue; an empty block just returns from readBlock.
                if (line == null || line.trim().isEmpty()) {
                    readBlock(block);
                    block.clear();
                } else {
                    // Lines are trimmed, so indentation does not matter, and a whitespace-only
                    // line counts as blank.
                    block.add(line.trim());
                }
            } while (line != null);
        } finally {
            if (closeStream) {
                inputStream.close();
            }
        }
        return !cues.isEmpty();
    }

    /** The thumbnail of the first cue with start <= positionMs < end, or null when none covers it. */
    public ThumbnailDetail getThumbnailDetail(long positionMs) {
        for (Cue cue : cues) {
            // End is exclusive, so at a shared boundary the later cue wins; where cues overlap,
            // the earlier one in the file wins.
            if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                return cue.thumbnailDetail;
            }
        }
        return null;
    }

    private void readBlock(List<String> block) throws IOException {
        // The timing line is the first line, or the second after a cue identifier.
        int timing = -1;
        // Only the first two lines are checked, so a block whose "-->" comes later is skipped as a
        // non-cue.
        for (int i = 0; i < Math.min(2, block.size()); i++) {
            if (block.get(i).contains("-->")) {
                timing = i;
                break;
            }
        }
        if (timing < 0) {
            return;
        }
        // A timing line with nothing after it fails the whole parse instead of being skipped.
        if (timing + 1 >= block.size()) {
            throw new IOException("Cue without an image: " + block.get(timing));
        }

        // Limit -1 keeps empty trailing parts; only the first two pieces are read.
        String[] times = block.get(timing).split("-->", -1);
        long startMs = parseTimestamp(times[0].trim());
        // Cue settings may follow the end time.
        long endMs = parseTimestamp(times[1].trim().split("[ \t]")[0]);

        String payload = block.get(timing + 1);
        // Only the first '#' splits the name from the fragment, and the text after it must be
        // exactly the xywh form, or the whole parse fails.
        int hash = payload.indexOf('#');
        ThumbnailDetail detail;
        if (hash < 0) {
            // Width and height of -1 mean no tile; GlideThumbnailTransformation then keeps the
            // whole image.
            detail = new ThumbnailDetail(payload, 0, 0, -1, -1);
        } else {
            Matcher m = XYWH.matcher(payload.substring(hash + 1));
            if (!m.matches()) {
                throw new IOException("Bad tile in cue: " + payload);
            }
            detail = new ThumbnailDetail(payload.substring(0, hash), Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        }
        cues.add(new Cue(startMs, endMs, detail));
    }

    private static long parseTimestamp(String text) throws IOException {
        Matcher m = TIMESTAMP.matcher(text);
        if (!m.matches()) {
            throw new IOException("Bad cue time: " + text);
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // Example: "1:02:03.456" gives ((1 × 60 + 2) × 60 + 3) × 1000 + 456 = 3723456 ms.
        return ((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4));
    }

    private static final class Cue {
        final long startMs;
        final long endMs;
        final ThumbnailDetail thumbnailDetail;

        Cue(long startMs, long endMs, ThumbnailDetail thumbnailDetail) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.thumbnailDetail = thumbnailDetail;
        }
    }
}
