/*
 * Writes and reads a GZIP stream that holds the entire raw storage system, store by store. The
 * layout is a version string, then for each store the marker 42, the partition name, the store
 * name, key/value pairs each with a length prefix and a -1 end mark, and finally a closing -1.
 * writeSnapshotBackup produces this through the storage system's snapshot callback.
 * readSnapshotBackup checks the version and replays the pairs into the named stores in batches.
 * Every string and array is written as an int length followed by its bytes, and readString,
 * readInt and readArray mirror that.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility for writing and reading snapshot backups by using the
 * {@link ISnapshotBackupCapability}.
 */
public class StorageSnapshotBackupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * -1 can never be a real array length, so it marks the end of a store's pairs and the end of
	 * the store list.
	 */
	private static final int STORE_DATA_END = -1;
	private static final int NEXT_STORE_MARKER_VALUE = 42;

	/**
	 * A single shared buffer for all int reads, refilled on each readInt call.
	 */
	private static final byte[] INT_READ_BUFFER = new byte[Integer.BYTES];
	/**
	 * Puts to a store are grouped into lists of up to this many pairs.
	 */
	private static final int WRITE_BATCH_SIZE = 1000;

	/** Writes a snapshot backup of all stores managed by the given storage layer. */
	public static IBackupTarget writeSnapshotBackup(String targetUriString, StorageLayer storageLayer)
			throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = storageLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Fails hard when the storage system has no snapshot capability, since there is no other
		// way to write this format.
		ISnapshotBackupCapability snapshotBackupCapability = storageLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new AssertionError("Storage system does not support snapshot backups!"));

		// No temporary file index is passed, so the target comes only from the URI and the
		// credentials.
		IBackupTarget target = BackupTargetFactory.getTargetForUri(targetUriString, externalCredentialsIndex, null);
		// Closing the GZIP stream through try-with-resources also finishes the compressed data, so
		// the file is complete on return.
		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The version header lets readSnapshotBackup refuse files from another storage system
			// version.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);
			snapshotBackupCapability.createSnapshotBackup(new ISnapshotBackupCapability.ISnapshotConsumer() {
				@Override
				public void writeKeyValue(byte[] key, byte[] value) throws IOException {
					writeByteArray(key, outputStream);
					writeByteArray(value, outputStream);
				}

				@Override
				public void startStore(String partitionName, String storeName) throws IOException {
					writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
					writeString(partitionName, outputStream);
					writeString(storeName, outputStream);
				}

				@Override
				public void endStore() throws IOException {
					writeInt(STORE_DATA_END, outputStream);
				}
			});
			// Closes the store list; the reader's outer loop stops on this value.
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException exception) {
			LOGGER.error("Failed to write snapshot backup: " + exception.getMessage(), exception);
			// Wraps I/O failures in StorageException, so callers such as
			// AutoStorageSnapshotTrigger skip their cleanup after a failed write.
			throw new StorageException("Failed to write snapshot backup", exception);
		}

		// The target is returned so that the caller can list and prune backups in the same
		// location.
		return target;
	}

	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	private static void writeByteArray(byte[] array, OutputStream outputStream) throws IOException {
		writeInt(array.length, outputStream);
		outputStream.write(array);
	}

	private static void writeInt(int value, OutputStream outputStream) throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/** Reads a snapshot backup into the given storage layer. */
	public static void readSnapshotBackup(String sourceUriString, StorageLayer storageLayer)
			throws StorageException, IOException {
		// No credentials or file index are given here, so only URIs that BackupTargetFactory can
		// resolve without them can be read.
		IBackupTarget target = BackupTargetFactory.getTargetForUri(sourceUriString, null, null);
		try (InputStream inputStream = new GZIPInputStream(target.getInputStream())) {
			String version = readString(inputStream);
			// Only an exact match with the current version is accepted; any other version string
			// stops the import before data is written.
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException("Version mismatch. Expected storage version of "
						+ EStorageSystemVersion.CURRENT_VERSION + " but backup file provides " + version);
			}

			int nextStoreMarker = readInt(inputStream);
			while (nextStoreMarker != STORE_DATA_END) {
				// Any value other than the marker or -1 means the stream is out of step, so
				// reading stops instead of treating the bytes as data.
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}
				importStore(storageLayer, inputStream);
				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	private static void importStore(StorageLayer storageLayer, InputStream inputStream) throws EOFException,
			IOException, StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);
		// Stores are opened by the partition and store names written in the header, so the data
		// goes back to the same names.
		IStore store = storageLayer.getRawStorageSystemProvider().openStorageSystem(partition).openStore(storeName);

		PairList<byte[], byte[]> writeBuffer = new PairList<>();

		int size = readInt(inputStream);
		// The loop reads key length, key, value length and value; a key length of -1 ends the
		// store.
		while (size != STORE_DATA_END) {
			byte[] key = readArray(size, inputStream);
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);
			size = readInt(inputStream);

			// With 2,500 pairs, this flushes at 1,000 and 2,000, and the final 500 go in after the
			// loop.
			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	private static String readString(InputStream inputStream) throws EOFException, IOException {
		int count = readInt(inputStream);
		// A length of zero or less is rejected, so an empty string cannot be read back.
		if (count <= 0) {
			throw new IOException("Unexpected string size of " + count);
		}
		byte[] data = readArray(count, inputStream);
		return StringUtils.bytesToString(data);
	}

	private static int readInt(InputStream inputStream) throws IOException, EOFException {
		// The same buffer is read and then decoded right away, before the next call overwrites it.
		FileSystemUtils.safeRead(inputStream, INT_READ_BUFFER);
		return ByteArrayUtils.byteArrayToInt(INT_READ_BUFFER);
	}

	private static byte[] readArray(int count, InputStream inputStream) throws EOFException, IOException {
		// The array size comes straight from the stream length, so a wrong length shows up as a
		// read error.
		byte[] data = new byte[count];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}
}
