package org.solmerio.engine.core.driver.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool of strings shared by the processors of a process, so equal strings created while
 * analyzing many files are kept only once. Long-running analyses clear it when done.
 */
public class SolmeRioStringPool {

	/** The pooled strings. */
	private static final Map<String, String> POOL = new ConcurrentHashMap<>();

	/** Returns the pooled string equal to the given one, adding it if it is new. */
	public static String intern(String string) {
		if (string == null) {
			return null;
		}
		String pooled = POOL.putIfAbsent(string, string);
		if (pooled == null) {
			return string;
		}
		return pooled;
	}

	/** Removes all strings from the pool. */
	public static void clear() {
		POOL.clear();
	}
}
