/*
 * Passes every write to the wrapped writer and also collects up to the first _length characters.
 * It logs that text once, at the given level, when the limit is reached or on close. Afterwards it
 * nulls the logger and buffer, so later writes are only forwarded.
 */
package net.ralrolin.scmi.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writer that passes all characters to an underlying writer and additionally logs the first n characters to a log4j logger
 */
public class Log4jBridgeWriter extends Writer {

	private Logger _logger;
	private Writer _writer;
	private Level _level;
	private StringWriter _logStringWriter = new StringWriter();
	private int _length;

	public Log4jBridgeWriter(Logger logger, Level level, int length, Writer writer) {
		if (logger == null) {
			throw new NullPointerException();
		}
		_level = level;
		_length = length;
		_writer = writer;
		_logger = logger;
	}


	@Override
	public void close() throws IOException {
		flushLogger();
	}

	private void flushLogger() {
		if (_logger == null) {
			return;
		}

		if (_logStringWriter.getBuffer().length() != 0) {
			_logger.log(_level, _logStringWriter.getBuffer().toString());
		}
		_logger = null;
		_logStringWriter = null;
	}

	@Override
	public void flush() throws IOException {
		_writer.flush();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		_writer.write(cbuf, off, len);

		if (_logger != null) {
			// With _length 10, a write of 4 chars is buffered and leaves 6. A following write of 8
			// then buffers just 6 and logs the 10 chars.
			if (len >= _length) {
				_logStringWriter.write(cbuf, off, _length);
				flushLogger();
			} else {
				_logStringWriter.write(cbuf, off, len);
				_length -= len;
			}
		}
	}
}
