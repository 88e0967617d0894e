package net.ralrolin.scmi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.lf5.util.StreamUtils;

/**
 * An output stream that stores all data in memory by default, and saves the data to disk when the content exceeds a certain threshold.
 * This minimizes file system IO in the common case where the entire response fits in memory. Temp files are cleaned up in case of an
 * exception. The stream supports a single {@link #reset()} method. The reset method cannot be called once any data has been flushed.
 */
public class FileBufferedOutputStream extends OutputStream {

	/**
	 * 10 MiB, which is 10,485,760 bytes.
	 */
	private static final int DEFAULT_MEMORY_BUFFER_SIZE = 1024 * 1024 * 10;

	private OutputStream _outputStream;
	private OutputStream _tempFileStream;
	private ByteArrayOutputStream _memoryStream = new ByteArrayOutputStream();
	private OutputStream _currentStream = _memoryStream;
	private File _tempDirectory;
	private File _tempFile;

	private boolean _flushed = false;

	private int _memoryBufferSize = DEFAULT_MEMORY_BUFFER_SIZE;

	private IllegalStateException _streamClosedException;
	private int _size;


	/**
	 * Creates a new stream writer
	 *
	 * @param directory    a directory for temp files
	 * @param outputStream output stream to write data
	 */
	public FileBufferedOutputStream(File directory, OutputStream outputStream) {
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException("Directory " + directory.getPath() + " is not a directory.");
		}
		_outputStream = outputStream;
		_tempDirectory = directory;

	}

	public void write(int b) throws IOException {
		initStream(1);
		_currentStream.write(b);
		_size++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		initStream(len);
		_currentStream.write(b, off, len);
		_size += len;
	}

	private void initStream(int length) throws IOException {
		if (_currentStream == _memoryStream) {
			// Switch to disk once this write would pass the limit. With the default limit,
			// 10,485,000 bytes buffered plus a 1,000-byte write spills. Bytes already in memory
			// stay there, and only later writes go to the file.
			if (length + _memoryStream.size() > _memoryBufferSize) {
				_tempFile = File.createTempFile("response-buffer", ".xml", _tempDirectory);
				_tempFileStream = new FileOutputStream(_tempFile);
				_currentStream = _tempFileStream;
			}
		}
	}

	public void reset() throws IllegalStateException {
		_size = 0;

		// Bytes already sent downstream cannot be taken back.
		if (_flushed)
			throw new IllegalStateException("Cannot reset stream after data has been flushed already.");

		_memoryStream.reset();

		if (_tempFileStream != null) {
			closeTempStream();

			_currentStream = _memoryStream;

			deleteTempFile();
		}
	}

	private void deleteTempFile() {
		_tempFile.delete();
		_tempFile = null;
	}

	private void closeTempStream() {
		ScmiUtil.safeClose(_tempFileStream);
		_tempFileStream = null;
	}

	public void close() throws IOException {
		// The first close stores its stack trace as the cause, so a second close reports where the
		// first happened.
		if (_streamClosedException != null) {
			throw new IllegalStateException("Stream was already closed.", _streamClosedException);
		}
		flush();
		ScmiUtil.safeClose(_outputStream);

		_memoryStream = null;
		_streamClosedException = new IllegalStateException("Stream was closed here.");
	}

	public void flush() throws IOException {
		_flushed = true;
		// Memory holds the earliest bytes and the file holds everything after the switch, so
		// writing memory first keeps the original order.
		_outputStream.write(_memoryStream.toByteArray());
		_memoryStream = new ByteArrayOutputStream();

		_currentStream = _memoryStream;

		if (_tempFileStream != null) {
			// The file stream is closed before the file is read back and deleted.
			closeTempStream();
			try {
				FileInputStream inputStream = new FileInputStream(_tempFile);
				try {
					StreamUtils.copy(inputStream, _outputStream);
				} finally {
					ScmiUtil.safeClose(inputStream);
				}

			} finally {
				deleteTempFile();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (_tempFileStream != null) {
			closeTempStream();
		}

		if (_tempFile != null) {
			deleteTempFile();
		}
		super.finalize();
	}


	/**
	 * Only affects later writes. Data already buffered is not moved.
	 */
	public void setMemoryBufferSize(int memoryBufferSize) {
		_memoryBufferSize = memoryBufferSize;
	}

	/**
	 * Counts bytes written since the last reset, including bytes already flushed.
	 */
	public int size() {
		return _size;
	}
}
