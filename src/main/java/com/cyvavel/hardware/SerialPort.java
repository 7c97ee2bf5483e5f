/*
 * Opens a serial device node as two Java streams, one for input and one for output, and sets its
 * speed and raw mode by running stty on the same path. read copies from the input stream into a
 * ByteBuffer; when non-blocking was requested it takes only the bytes already available. write
 * drains a given count from a ByteBuffer and flushes. close releases both streams and can be
 * called more than once, which the constructor relies on when setup fails.
 */
package com.cyvavel.hardware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Serial device opened for reading and writing. The speed and raw mode are set with stty, so no
 * native code is needed. With O_NONBLOCK (2048) in flags, read returns only what has arrived.
 */
public class SerialPort {
	static final int O_NONBLOCK = 2048;

	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private boolean nonBlocking;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		// Only the O_NONBLOCK bit of flags is looked at; all other bits are ignored.
		nonBlocking = (flags & O_NONBLOCK) != 0;
		inputStream = new FileInputStream(device);
		try {
			outputStream = new FileOutputStream(device);
			// Set while the device is held open, so the settings are not lost on a last close.
			stty(device, baudrate);
		} catch (IOException e) {
			// Closes whichever stream was already opened before rethrowing, so a failed open
			// leaves no descriptor behind.
			close();
			throw e;
		}
	}

	private static void stty(File device, int baudrate) throws IOException {
		Process process = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
				.redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[256];
		int n;
		// The output is drained to end of stream before waitFor, so stty cannot stall on a full
		// pipe. stderr is merged in through redirectErrorStream and ends up in the failure
		// message.
		while ((n = in.read(buf)) > 0) {
			output.write(buf, 0, n);
		}
		int rc;
		try {
			rc = process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			process.destroy();
			throw new IOException("stty interrupted on " + device);
		}
		if (rc != 0) {
			throw new IOException("stty failed on " + device + ": " + output.toString().trim());
		}
	}

	/**
	 * Reads into buffer from its position, up to its limit, and advances the position. Returns the
	 * number of bytes read; in non-blocking mode 0 when nothing has arrived.
	 */
	public int read(ByteBuffer buffer) throws IOException {
		int count = buffer.remaining();
		if (nonBlocking) {
			// Example: with 64 bytes of room and 10 bytes available, only 10 are read, so the call
			// does not wait for the other 54.
			count = Math.min(count, inputStream.available());
		}
		if (count <= 0) {
			return 0;
		}
		byte[] data = new byte[count];
		int n = inputStream.read(data, 0, count);
		if (n <= 0) {
			return 0;
		}
		buffer.put(data, 0, n);
		return n;
	}

	/**
	 * Writes count bytes from buffer, starting at its position.
	 */
	public void write(ByteBuffer buffer, int count) throws IOException {
		// count must not exceed buffer.remaining(); otherwise get throws BufferUnderflowException
		// before anything is written.
		byte[] data = new byte[count];
		buffer.get(data, 0, count);
		outputStream.write(data, 0, count);
		outputStream.flush();
	}

	public void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nulling the fields turns a second close into a no-op.
		inputStream = null;
		outputStream = null;
	}
}
