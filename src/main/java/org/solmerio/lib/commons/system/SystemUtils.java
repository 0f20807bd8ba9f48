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
}
