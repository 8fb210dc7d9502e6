/*
 * Wraps a ByteArrayOutputStream that only grows. Callers append single bytes or slices, and
 * getBuffer returns a fresh copy, so later appends never change an array that was already handed
 * out.
 */
package com.valleria.api;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte array that printer commands and packets are assembled in.
 */
public class ByteBuffer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void appendByte(byte b) {
		bytes.write(b);
	}

	public void appendBytes(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	/**
	 * Appends the first length bytes of data, as a read into a larger buffer returns them.
	 */
	public void appendBytes(byte[] data, int length) {
		bytes.write(data, 0, length);
	}

	/**
	 * A copy of everything appended so far.
	 */
	public byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
