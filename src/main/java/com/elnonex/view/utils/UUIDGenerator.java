/*
 * Derives a name-based, MD5 version 3 UUID string from the eight bytes of the current
 * System.nanoTime value.
 */
package com.elnonex.view.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDGenerator {
	public static String nextString() {
		return UUID.nameUUIDFromBytes(
				ByteBuffer.allocate(8).putLong(System.nanoTime()).array()
		).toString();
	}
}
