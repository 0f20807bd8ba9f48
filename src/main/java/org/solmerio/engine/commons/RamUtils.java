package org.solmerio.engine.commons;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/** Determines how much memory the program may use and whether it suffices for the workers. */
public class RamUtils {

	/** The memory in megabytes the program needs besides the workers. */
	private static final long BASE_RAM_MB = 1024;

	/** The memory in megabytes each worker needs. */
	private static final long RAM_PER_WORKER_MB = 1024;

	/** The prefix of the JVM argument that sets the maximum heap size. */
	private static final String XMX_PREFIX = "-Xmx";

	/**
	 * Returns the JVM argument that sets the maximum heap size (e.g. "-Xmx4g"), or null if the JVM
	 * was started without one.
	 */
	public static String getXmxArgument() {
		String result = null;
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith(XMX_PREFIX)) {
				result = argument;
			}
		}
		return result;
	}

	/**
	 * Returns the memory in megabytes that the maximum heap argument (e.g. "-Xmx4g", "-Xmx512m")
	 * allows. Without an argument, the maximum heap size of this JVM is returned.
	 */
	public static long getRamSizeMB(String xmxArgument) {
		if (xmxArgument == null || !xmxArgument.startsWith(XMX_PREFIX)) {
			return Runtime.getRuntime().maxMemory() / (1024 * 1024);
		}
		String value = xmxArgument.substring(XMX_PREFIX.length()).trim().toLowerCase(Locale.ROOT);
		if (value.isEmpty()) {
			return Runtime.getRuntime().maxMemory() / (1024 * 1024);
		}
		char unit = value.charAt(value.length() - 1);
		long number = Character.isDigit(unit) ? Long.parseLong(value) : Long.parseLong(value.substring(0, value.length() - 1));
		switch (unit) {
		case 't':
			return number * 1024 * 1024;
		case 'g':
			return number * 1024;
		case 'm':
			return number;
		case 'k':
			return number / 1024;
		default:
			return number / (1024 * 1024);
		}
	}

	/** Returns whether the memory (in megabytes) suffices for the number of workers. */
	public static boolean hasSufficientRam(int numberOfWorkers, long ramSizeMB) {
		return ramSizeMB >= BASE_RAM_MB + numberOfWorkers * RAM_PER_WORKER_MB;
	}
}
