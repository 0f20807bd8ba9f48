package org.solmerio.engine.index.system_info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the system information of this server process and stores it in the {@link SystemInfoIndex}: once the
 * {@link JavaSystemInfoFragment} and given fragments, and periodically the {@link OperatingSystemInfoFragment}.
 */
public class SystemInfoCollector {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage layer. */
	private final StorageLayer storageLayer;

	/** The directory of the storage, if on a local disk. */
	private final Optional<File> storageDirectory;

	/** Fragments to be stored on start. */
	private final List<SystemInfoFragmentBase> fragments = new ArrayList<>();

	/** Timer of the periodic collection; {@code null} before start. */
	private Timer timer;

	/** Constructor. */
	public SystemInfoCollector(StorageLayer storageLayer, Optional<File> storageDirectory) {
		this.storageLayer = storageLayer;
		this.storageDirectory = storageDirectory;
	}

	/** Adds a fragment that is stored on start (or immediately, if already started). */
	public synchronized void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		fragments.add(fragment);
		if (timer != null) {
			openIndex().insertFragment(fragment);
		}
	}

	/** Stores the fragments and starts the periodic collection. */
	public synchronized void start() throws StorageException {
		SystemInfoIndex index = openIndex();
		index.insertFragment(new JavaSystemInfoFragment());
		for (SystemInfoFragmentBase fragment : fragments) {
			index.insertFragment(fragment);
		}
		OperatingSystemInfoFragment operatingSystemFragment = new OperatingSystemInfoFragment(storageDirectory);
		index.insertFragment(operatingSystemFragment);

		timer = new Timer("System info collection", true);
		long interval = operatingSystemFragment.getUpdateIntervalMillis();
		timer.schedule(new TimerTask() {
			/** {@inheritDoc} */
			@Override
			public void run() {
				try {
					openIndex().insertFragment(new OperatingSystemInfoFragment(storageDirectory));
				} catch (StorageException e) {
					LOGGER.error("Could not store system information: " + e.getMessage(), e);
				}
			}
		}, interval, interval);
	}

	/** Opens the index. */
	private SystemInfoIndex openIndex() throws StorageException {
		return storageLayer.openGlobalIndex(SystemInfoIndex.class);
	}
}
