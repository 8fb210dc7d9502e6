/*
 * Static helpers that map each byte to two hex digits and back. Each byte is masked with 0xFF, so
 * negative bytes print as 80 to FF instead of a sign-extended value.
 */
package com.valleria.api;

/**
 * Conversions between bytes and hex text, two upper-case digits a byte with no separator, so that
 * Integer.parseInt(bufferToHex(b), 16) reads a status back as a number.
 */
public class HexString {

	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	public static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Example: byte -1 becomes 255 after the mask and prints as "FF".
			sb.append(String.format("%02X", buffer[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * "8AC4" becomes { (byte) 0x8A, (byte) 0xC4 }; a trailing odd digit is ignored.
	 */
	public static byte[] hexToBuffer(String hex) {
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			// Integer.parseInt accepts either letter case and throws NumberFormatException on a
			// pair that is not hex. The cast keeps only the low eight bits, so "FF" gives -1.
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	/**
	 * The hex of the string's bytes in the platform charset.
	 */
	public static String stringToHex(String text) {
		return bufferToHex(text.getBytes());
	}
}
