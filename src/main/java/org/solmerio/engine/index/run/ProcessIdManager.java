package org.solmerio.engine.index.run;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides the id of this process, which distinguishes it from other processes sharing the same
 * storage (e.g. in a distributed setup). The id is made of the host name and the operating system's
 * process id.
 */
public class ProcessIdManager {

	/** The id, computed on first use. */
	private static String processId;

	/** Returns the id of this process. */
	public static synchronized String getProcessId() {
		if (processId == null) {
			processId = determineHostName() + "-" + ProcessHandle.current().pid();
		}
		return processId;
	}

	/** Returns the name of this host, or "localhost" if it cannot be determined. */
	private static String determineHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
