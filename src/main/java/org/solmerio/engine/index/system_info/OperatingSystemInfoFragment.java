package org.solmerio.engine.index.system_info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Information on the operating system, the processors, the memory of the JVM and the disk space of the storage. */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The update interval (one minute). */
	private static final long UPDATE_INTERVAL_MILLIS = 60_000;

	/** Bytes per megabyte. */
	private static final double MEGABYTE = 1024.0 * 1024.0;

	/** Name, version and architecture of the operating system. */
	private final String description;

	/** The number of processors available to the JVM. */
	private final int availableProcessors;

	/** The maximum memory of the JVM in bytes. */
	private final long maxMemory;

	/** The memory used by the JVM in bytes. */
	private final long usedMemory;

	/** The directory of the storage, or {@code null} if the storage is not on a local disk. */
	private final String storageDirectory;

	/** The free space in the storage directory in bytes (0 without storage directory). */
	private final long freeStorageSpace;

	/** Creates the fragment from the current state of the system. */
	public OperatingSystemInfoFragment(Optional<File> storageDirectory) {
		description = System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")";
		Runtime runtime = Runtime.getRuntime();
		availableProcessors = runtime.availableProcessors();
		maxMemory = runtime.maxMemory();
		usedMemory = runtime.totalMemory() - runtime.freeMemory();
		this.storageDirectory = storageDirectory.map(File::getAbsolutePath).orElse(null);
		freeStorageSpace = storageDirectory.map(File::getUsableSpace).orElse(0L);
	}

	/** Returns name, version and architecture of the operating system. */
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Operating system", description));
		result.add(new SystemInfoEntry("Available processors", availableProcessors));
		result.add(new SystemInfoEntry("Maximum JVM memory (MB)", maxMemory / MEGABYTE));
		result.add(new SystemInfoEntry("Used JVM memory (MB)", usedMemory / MEGABYTE));
		if (storageDirectory != null) {
			result.add(new SystemInfoEntry("Storage directory", storageDirectory));
			result.add(new SystemInfoEntry("Free storage space (MB)", freeStorageSpace / MEGABYTE));
		}
		return result;
	}
}
