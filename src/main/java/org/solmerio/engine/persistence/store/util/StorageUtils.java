package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for stores: Java serialization of values, key ranges and the binary export
 * format of whole stores.
 * <p>
 * The export format is a sequence of entries, each written as the key length (int), the key,
 * the value length (int) and the value, followed by the length -1 as end marker.
 */
public class StorageUtils {

	/** Marks the end of an exported store. */
	private static final int END_OF_STORE = -1;

	/** Number of entries written to a store in one batch while importing. */
	private static final int IMPORT_BATCH_SIZE = 1000;

	/**
	 * Serializes the given object with Java serialization. <code>null</code> is serialized to
	 * <code>null</code>.
	 */
	public static byte[] serialize(Serializable object) throws StorageException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize object of " + object.getClass(), e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes an object written by {@link #serialize(Serializable)}. <code>null</code> is
	 * deserialized to <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize object: " + e.getMessage(), e);
		}
	}

	/** Deserializes each of the values (keeping <code>null</code>s), see {@link #deserialize(byte[])}. */
	public static <T> List<T> deserializeValues(List<byte[]> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a list of strings, see {@link #deserialize(byte[])}. */
	public static List<String> deserializeStringList(byte[] bytes) throws StorageException {
		return deserialize(bytes);
	}

	/**
	 * Returns the smallest key that is greater than all keys starting with the given prefix, or
	 * <code>null</code> if there is none (the prefix is empty or consists of 0xFF bytes only).
	 */
	public static byte[] generatePrefixEndKey(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] endKey = Arrays.copyOf(prefix, i + 1);
				endKey[i]++;
				return endKey;
			}
		}
		return null;
	}

	/** Returns all keys of the store that start with the (UTF-8 encoded) prefix. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(ConvenientStore.stringToBytes(prefix), (key, value) -> {
			synchronized (keys) {
				keys.add(key);
			}
		});
		return keys;
	}

	/** Returns all keys of the store as strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			synchronized (keys) {
				keys.add(ConvenientStore.bytesToString(key));
			}
		});
		return keys;
	}

	/** Returns all entries of the store with the keys as strings. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(ConvenientStore.bytesToString(key), value);
			}
		});
		return entries;
	}

	/** Copies all entries of the source store into the target store. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		source.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		target.put(entries);
	}

	/** Writes all entries of the store to the stream in the export format. */
	public static void exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		for (int i = 0; i < entries.size(); i++) {
			writeArray(entries.getFirst(i), out);
			writeArray(entries.getSecond(i), out);
		}
		out.writeInt(END_OF_STORE);
	}

	/** Writes the length and the contents of the array. */
	private static void writeArray(byte[] array, DataOutputStream out) throws IOException {
		out.writeInt(array.length);
		out.write(array);
	}

	/** Reads all entries in the export format from the stream. */
	public static PairList<byte[], byte[]> readStore(DataInputStream in) throws IOException {
		PairList<byte[], byte[]> entries = new PairList<>();
		int keyLength = in.readInt();
		while (keyLength != END_OF_STORE) {
			byte[] key = readArray(keyLength, in);
			byte[] value = readArray(in.readInt(), in);
			entries.add(key, value);
			keyLength = in.readInt();
		}
		return entries;
	}

	/** Reads an array of the given length. */
	private static byte[] readArray(int length, DataInputStream in) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid array length in store data: " + length);
		}
		byte[] array = new byte[length];
		in.readFully(array);
		return array;
	}

	/** Reads all entries in the export format from the stream and puts them into the store. */
	public static void importStore(IStore store, DataInputStream in) throws IOException, StorageException {
		try {
			importStore(store, in, ICancelable.neverCanceled());
		} catch (ExecutionCanceledException e) {
			throw new AssertionError("Can not be canceled", e);
		}
	}

	/**
	 * Reads all entries in the export format from the stream and puts them into the store. The
	 * cancelable is checked after each batch.
	 */
	public static void importStore(IStore store, DataInputStream in, ICancelable cancelable)
			throws IOException, StorageException, ExecutionCanceledException {
		PairList<byte[], byte[]> batch = new PairList<>();
		int keyLength = in.readInt();
		while (keyLength != END_OF_STORE) {
			byte[] key = readArray(keyLength, in);
			byte[] value = readArray(in.readInt(), in);
			batch.add(key, value);
			if (batch.size() >= IMPORT_BATCH_SIZE) {
				store.put(batch);
				batch = new PairList<>();
				cancelable.verifyNotCanceled();
			}
			keyLength = in.readInt();
		}
		if (!batch.isEmpty()) {
			store.put(batch);
		}
	}

	/**
	 * Object input stream that resolves classes with the context class loader of the thread, so
	 * classes of plugins can be deserialized.
	 */
	private static class ContextClassLoaderObjectInputStream extends ObjectInputStream {

		/** Constructor. */
		public ContextClassLoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/** {@inheritDoc} */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(description.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution below
				}
			}
			return super.resolveClass(description);
		}
	}
}
