/*
 * Immutable value for one caption; start and end are ints in milliseconds, and FormatSRT builds
 * only ones whose end is not before their start.
 */
package com.pelmetro.inplay.subtitles;

/**
 * One caption: its text and the span it is shown for, in milliseconds from the start of the video.
 */
public class TimedTextElement {
    public final int start;
    public final int end;
    public final String text;

    public TimedTextElement(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
