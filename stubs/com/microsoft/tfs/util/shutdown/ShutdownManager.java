/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.util.shutdown;

/** Stand-in for the shutdown manager of the SDK. */
public class ShutdownManager {

	/** The singleton instance. */
	private static final ShutdownManager INSTANCE = new ShutdownManager();

	/** Returns the singleton instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Releases the resources of the SDK; the stand-in holds none. */
	public void shutdown() {
		// nothing to release
	}
}
