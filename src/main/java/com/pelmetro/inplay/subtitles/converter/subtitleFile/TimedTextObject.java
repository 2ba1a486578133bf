/*
 * Mutable result of parseFile: the name it was given, the captions sorted by start time, and one
 * warning per skipped line or block.
 */
package com.pelmetro.inplay.subtitles.converter.subtitleFile;

import com.pelmetro.inplay.subtitles.TimedTextElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed subtitle file: its captions by start time, and a warning for each part that was skipped.
 */
public class TimedTextObject {
    public String fileName;
    public final List<TimedTextElement> captions = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
}
