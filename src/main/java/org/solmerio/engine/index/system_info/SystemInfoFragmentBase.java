package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Base class for fragments of system information (e.g. about the JVM or the operating system) collected by a server
 * process and shown to administrators. A fragment records the process that created it and when; it is valid until it
 * should have been updated twice.
 */
public abstract class SystemInfoFragmentBase implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The default order of fragments; fragments with a smaller order come first. */
	private static final int DEFAULT_ORDER = 100;

	/** The id of the process that created the fragment (process id and host). */
	private final String processId = ManagementFactory.getRuntimeMXBean().getName();

	/** The creation time of the fragment. */
	private final long createdAt = System.currentTimeMillis();

	/** The interval in which the fragment is updated ({@link Long#MAX_VALUE} if never). */
	private final long updateIntervalMillis;

	/** Creates a fragment that is never updated, unless the subclass overrides {@link #getUpdateIntervalMillis()}. */
	protected SystemInfoFragmentBase() {
		this(Long.MAX_VALUE);
	}

	/** Creates a fragment that is updated in the given interval ({@link Long#MAX_VALUE} if never). */
	protected SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** Returns the caption of the fragment. */
	public abstract String getFragmentCaption();

	/** Returns the interval in which the fragment is updated ({@link Long#MAX_VALUE} if never). */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	/** Returns the information as name-value entries. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/** Returns the order of the fragment among the fragments of a process; smaller comes first. */
	public int getFragmentOrder() {
		return DEFAULT_ORDER;
	}

	/** Returns the id of the process that created the fragment. */
	public String getProcessId() {
		return processId;
	}

	/** Returns the creation time of the fragment. */
	public long getCreatedAt() {
		return createdAt;
	}

	/** Returns whether the fragment is still valid at the given time, i.e. it is not older than two update intervals. */
	public boolean isValidAt(long timestamp) {
		long interval = getUpdateIntervalMillis();
		if (interval >= Long.MAX_VALUE / 2) {
			return true;
		}
		return timestamp - createdAt <= 2 * interval;
	}
}
