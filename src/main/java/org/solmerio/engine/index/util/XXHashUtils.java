package org.solmerio.engine.index.util;

import java.nio.charset.StandardCharsets;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/** Utilities for computing fast (non-cryptographic) 64 bit xxHash values, e.g. to detect changes. */
public class XXHashUtils {

	/** The seed of the hashes. */
	private static final long SEED = 0;

	/** Creates a new streaming hash. */
	public static StreamingXXHash64 streamingHash64() {
		return XXHashFactory.fastestInstance().newStreamingHash64(SEED);
	}

	/** Adds the UTF-8 bytes of the string to the hash. */
	public static void updateHash(StreamingXXHash64 hash, String string) {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		hash.update(bytes, 0, bytes.length);
	}
}
