package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Utility methods about the system the program runs on. */
public class SystemUtils {

	/** Returns the name of this host, or "localhost" if it can not be determined. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * Returns the message for a native library of the given component that could not be loaded, which on Windows
	 * usually means that the Microsoft Visual C++ (Visual Studio) runtime is missing.
	 */
	public static String getVisualStudioRuntimeErrorMessage(String component) {
		return "Could not load the native library of " + component + ". On Windows, please make sure that the "
				+ "Microsoft Visual C++ Redistributable (Visual Studio runtime) is installed.";
	}
}
