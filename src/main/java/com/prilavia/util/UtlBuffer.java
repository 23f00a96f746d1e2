package com.prilavia.util;

import java.nio.ByteBuffer;

/**
 * Buffer helpers.
 */
public final class UtlBuffer {
	private UtlBuffer() {
	}

	/**
	 * Returns a hex and ASCII dump of the buffer's remaining bytes, 16 to a line; the buffer's
	 * position is left as it is.
	 */
	public static String dump(ByteBuffer buffer) {
		// The duplicate shares the bytes but has its own position, so reading it leaves the
		// caller's buffer untouched.
		ByteBuffer bytes = buffer.duplicate();
		StringBuilder dump = new StringBuilder();
		while (bytes.hasRemaining()) {
			StringBuilder ascii = new StringBuilder();
			// The offset counts from the caller's position, so the lines start at 00000000,
			// 00000010 and so on. An empty buffer gives "".
			dump.append(String.format("%n%08x  ", bytes.position() - buffer.position()));
			for (int i = 0; i < 16; i++) {
				if (bytes.hasRemaining()) {
					int b = bytes.get() & 0xff;
					dump.append(String.format("%02x ", b));
					ascii.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					// Pads a short last line by three spaces per missing byte so its ASCII column
					// lines up.
					dump.append("   ");
				}
			}
			dump.append(' ').append(ascii);
		}
		return dump.toString();
	}
}
