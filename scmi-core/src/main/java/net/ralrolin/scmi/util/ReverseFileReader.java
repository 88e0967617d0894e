package net.ralrolin.scmi.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * Reads the lines of a file from the last to the first.
 */
public class ReverseFileReader {

	private final ReversedLinesFileReader _reader;

	public ReverseFileReader(File file) throws IOException {
		// Lines are decoded with the platform default charset, so the file must have been written
		// in that encoding to read back intact.
		_reader = new ReversedLinesFileReader(file, Charset.defaultCharset());
	}

	/**
	 * @return the line before the one returned last, or null at the start of the file
	 */
	public String getNextLine() throws IOException {
		return _reader.readLine();
	}

	public void close() throws IOException {
		_reader.close();
	}
}
