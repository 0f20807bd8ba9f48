package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * A global pool of strings, used to share one instance among equal strings (e.g. uniform paths and test names that
 * occur very often in memory). Strings that are no longer used elsewhere can be garbage collected.
 */
public class StringPool {

	/** The interner holding the pooled strings weakly. */
	private static final Interner<String> INTERNER = Interners.newWeakInterner();

	/** Returns the pooled instance equal to the given string (<code>null</code> for <code>null</code>). */
	public static String intern(String string) {
		if (string == null) {
			return null;
		}
		return INTERNER.intern(string);
	}
}
