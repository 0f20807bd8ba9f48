package org.solmerio.engine.persistence.store.mem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability.ISnapshotConsumer;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * {@link IStorageSystem} holding {@link InMemoryStore}s. If a backing file is given, the stores
 * are loaded from it on creation and written back to it on {@link #close()}.
 */
public class InMemoryStorageSystem implements IStorageSystem {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The stores by name. */
	private final Map<String, InMemoryStore> stores = new TreeMap<>();

	/** The file the stores are persisted in, or <code>null</code>. */
	private final File backingFile;

	/** Constructor. The backing file may be <code>null</code> for pure in-memory storage. */
	public InMemoryStorageSystem(File backingFile) throws StorageException {
		this.backingFile = backingFile;
		if (backingFile != null && backingFile.isFile()) {
			load(backingFile);
		}
	}

	/** Copy constructor: creates a storage system with copies of all stores (without backing file). */
	public InMemoryStorageSystem(InMemoryStorageSystem other) {
		this.backingFile = null;
		synchronized (other) {
			for (Map.Entry<String, InMemoryStore> entry : other.stores.entrySet()) {
				stores.put(entry.getKey(), new InMemoryStore(entry.getValue()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized InMemoryStore openStore(String storeName) {
		return stores.computeIfAbsent(storeName, name -> new InMemoryStore());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeStore(String storeName) {
		stores.remove(storeName);
	}

	/** Writes the stores to the backing file (if any). */
	@Override
	public synchronized void close() {
		if (backingFile == null) {
			return;
		}
		File tempFile = new File(backingFile.getPath() + ".tmp");
		try {
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(tempFile)))) {
				for (Map.Entry<String, InMemoryStore> entry : stores.entrySet()) {
					out.writeUTF(entry.getKey());
					StorageUtils.exportStore(entry.getValue(), out);
				}
			}
			Files.move(tempFile.toPath(), backingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | StorageException e) {
			tempFile.delete();
			LOGGER.error("Could not write in-memory storage to " + backingFile + ": " + e.getMessage(), e);
			throw new IllegalStateException("Could not write in-memory storage to " + backingFile, e);
		}
	}

	/** Loads the stores from the file written by {@link #close()}. */
	private void load(File file) throws StorageException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			while (true) {
				String storeName;
				try {
					storeName = in.readUTF();
				} catch (EOFException e) {
					return;
				}
				StorageUtils.importStore(openStore(storeName), in);
			}
		} catch (IOException e) {
			throw new StorageException("Could not read in-memory storage from " + file, e);
		}
	}

	/** Returns a description of the stores and their sizes, optionally with the sizes in bytes. */
	public synchronized String getUsageStatistics(boolean includeBytes) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, InMemoryStore> entry : stores.entrySet()) {
			builder.append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" entries");
			if (includeBytes) {
				builder.append(", ").append(entry.getValue().getSizeInBytes()).append(" bytes");
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	/** Passes the contents of all stores to the consumer, using the given name as partition name. */
	public synchronized void dumpSnapshotBackup(String storageSystemName, ISnapshotConsumer snapshotConsumer)
			throws IOException {
		for (Map.Entry<String, InMemoryStore> entry : stores.entrySet()) {
			snapshotConsumer.startStore(storageSystemName, entry.getKey());
			IOException[] failure = new IOException[1];
			entry.getValue().scan(new byte[0], (key, value) -> {
				if (failure[0] != null) {
					return;
				}
				try {
					snapshotConsumer.writeKeyValue(key, value);
				} catch (IOException e) {
					failure[0] = e;
				}
			});
			if (failure[0] != null) {
				throw failure[0];
			}
			snapshotConsumer.endStore();
		}
	}
}
