package net.ralrolin.scmi.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes characters to UTF-8 and writes them straight to the stream. Nothing is held back but the
 * first half of a surrogate pair, so a response buffer can be reset after a failure without stale
 * bytes coming out in front of what is written next.
 */
public class Utf8Writer extends Writer {

	private final OutputStream _outputStream;
	/**
	 * 0 means no high surrogate is pending; a real NUL is never a high surrogate, so the two
	 * cannot clash.
	 */
	private char _highSurrogate;

	public Utf8Writer(OutputStream outputStream) {
		_outputStream = outputStream;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		StringBuilder text = new StringBuilder(len + 1);
		// A high surrogate held from the last call goes in front so the pair is encoded together;
		// len + 1 leaves room for it.
		if (_highSurrogate != 0) {
			text.append(_highSurrogate);
			_highSurrogate = 0;
		}
		text.append(cbuf, off, len);
		// A trailing high surrogate is kept for the next call, since encoding it alone would write
		// "?" in its place.
		if (text.length() > 0 && Character.isHighSurrogate(text.charAt(text.length() - 1))) {
			_highSurrogate = text.charAt(text.length() - 1);
			text.setLength(text.length() - 1);
		}
		_outputStream.write(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void flush() throws IOException {
		_outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		_outputStream.close();
	}
}
