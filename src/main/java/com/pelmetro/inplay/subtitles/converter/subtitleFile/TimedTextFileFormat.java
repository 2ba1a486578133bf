/*
 * Declares a two-way timed-text format: parseFile builds a TimedTextObject from a named input
 * stream, and toFile renders one back into an untyped result.
 */
package com.pelmetro.inplay.subtitles.converter.subtitleFile;

import java.io.IOException;
import java.io.InputStream;

public interface TimedTextFileFormat{
	
	public abstract TimedTextObject parseFile(String fileName, InputStream is) 
			throws IOException,FatalParsingException;
	
	public abstract Object toFile(TimedTextObject obj);
	
}
