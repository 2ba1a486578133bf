/*
 * Checked exception that FormatSRT throws when a whole input yields no caption; it carries only a
 * message.
 */
package com.pelmetro.inplay.subtitles.converter.subtitleFile;

/**
 * The input could not be read as the format at all (not a single caption in it).
 */
public class FatalParsingException extends Exception {

    public FatalParsingException(String message) {
        super(message);
    }
}
