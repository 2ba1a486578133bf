/*
 * Reads SRT text line by line as UTF-8, keeping the open block's time Matcher and its text lines
 * until a blank line, the next time line or the end of input closes the block through addCaption.
 * Each closed block becomes a TimedTextElement in tto.captions or a line in tto.warnings, and
 * parseFile sorts the captions by start before returning. toFile writes captions back out in the
 * same time format that toMs reads.
 */
package com.pelmetro.inplay.subtitles.converter.subtitleFile;

import com.pelmetro.inplay.subtitles.TimedTextElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt): blocks of an optional number, a time line "hh:mm:ss,mmm --> hh:mm:ss,mmm" ('.' is
 * taken for ',' too) and one or more text lines, separated by blank lines. A time line also starts
 * a new block when the blank line before it is missing. Lines outside a block (a block without a
 * valid time line) and blocks without text or ending before they start are skipped with a
 * warning; a file without any valid block is a FatalParsingException.
 */
public class FormatSRT implements TimedTextFileFormat {
    /**
     * Hours take any number of digits, minutes and seconds one or two digits with no range check,
     * milliseconds exactly three; groups 1 to 4 are the start time and 5 to 8 the end time.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{3})");

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = fileName;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        Matcher times = null;
        List<String> text = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // A byte order mark may open the file
            line = line.replace("\uFEFF", "").trim();
            Matcher m = TIMES.matcher(line);
            // matches() needs the whole trimmed line to be a time line, so a time line followed by
            // other text is treated as text inside a block, or skipped outside one.
            if (m.matches()) {
                // Without the blank line, the last text line may be the new block's number
                if (times != null && !text.isEmpty() && text.get(text.size() - 1).matches("\\d+")) {
                    // E.g. "Hi", "2", then a time line with no blank line between them: "2" is
                    // dropped and the caption is just "Hi"; a caption whose real last line is all
                    // digits loses it the same way.
                    text.remove(text.size() - 1);
                }
                addCaption(times, text, tto);
                // Keeps this line's Matcher for addCaption to read later; every line gets a fresh
                // Matcher, so these groups stay valid.
                times = m;
            } else if (line.isEmpty()) {
                addCaption(times, text, tto);
                times = null;
            } else if (times != null) {
                text.add(line);
            } else if (!line.matches("\\d+")) {
                tto.warnings.add("Skipped line outside a block: " + line);
            }
        }
        // Closes a final block that has no trailing blank line.
        addCaption(times, text, tto);
        if (tto.captions.isEmpty()) {
            throw new FatalParsingException("No SRT caption in " + fileName);
        }
        // Collections.sort is stable, so captions with equal starts keep their file order.
        Collections.sort(tto.captions, new Comparator<TimedTextElement>() {
            @Override
            public int compare(TimedTextElement a, TimedTextElement b) {
                return Integer.compare(a.start, b.start);
            }
        });
        return tto;
    }

    /**
     * Adds the block read so far, if any, and empties text.
     */
    private static void addCaption(Matcher times, List<String> text, TimedTextObject tto) {
        // Returns without touching text when no block is open; text is empty then anyway, since
        // lines are collected only under a time line.
        if (times == null) return;
        int start = toMs(times, 1);
        int end = toMs(times, 5);
        // A zero-length block, with end equal to start, is kept; only an end before the start is
        // skipped, and text is cleared either way so the next block starts empty.
        if (text.isEmpty() || end < start) {
            tto.warnings.add("Skipped block without text or ending before it starts: " + times.group());
        } else {
            StringBuilder caption = new StringBuilder(text.get(0));
            for (int i = 1; i < text.size(); i++) {
                caption.append('\n').append(text.get(i));
            }
            tto.captions.add(new TimedTextElement(start, end, caption.toString()));
        }
        text.clear();
    }

    private static int toMs(Matcher m, int group) {
        // E.g. 01:02:03,456 gives ((1·60+2)·60+3)·1000+456 = 3723456.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /**
     * @return the SRT text of the captions, numbered from 1
     */
    @Override
    public Object toFile(TimedTextObject obj) {
        StringBuilder srt = new StringBuilder();
        int n = 1;
        for (TimedTextElement caption : obj.captions) {
            srt.append(n++).append('\n').append(time(caption.start)).append(" --> ")
                    .append(time(caption.end)).append('\n').append(caption.text).append("\n\n");
        }
        return srt.toString();
    }

    private static String time(int ms) {
        // 3723456 formats back as 01:02:03,456; hours get at least two digits and widen past 99.
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
