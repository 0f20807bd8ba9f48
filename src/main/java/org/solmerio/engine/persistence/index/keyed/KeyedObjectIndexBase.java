package org.solmerio.engine.persistence.index.keyed;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the history of keyed objects: for each key it stores the versions of the object by timestamp, and the
 * timestamps at which the object was removed. The objects can be queried as of any point in time (see
 * {@link org.solmerio.engine.persistence.index.keyed.query.QueryEngine}). The field types of the
 * {@link #getDescriber() describer} are stored in the index, too.
 * <p>
 * Store layout: versions under <code>o/&lt;key&gt;\0&lt;timestamp (8 bytes)&gt;</code> (an empty value marks a
 * removal), the field types under <code>t/&lt;field&gt;</code>.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase {

	/** Prefix of the keys of object versions. */
	private static final String OBJECT_PREFIX = "o/";

	/** Prefix of the keys of field types. */
	private static final String TYPE_PREFIX = "t/";

	/** The describer of the objects, with the field types read from the store. */
	private KeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store) {
		super(store);
	}

	/** Creates the describer of the objects of this index. */
	protected abstract KeyedObjectDescriber<T> createDescriber();

	/**
	 * Returns the describer of the objects, knowing the field types stored in this index. Field types added to it
	 * with {@link KeyedObjectDescriber#addFieldTypeMappings(Map)} are stored in this index.
	 * 
	 * @throws IllegalStateException
	 *             if the stored field types cannot be read.
	 */
	public synchronized KeyedObjectDescriber<T> getDescriber() {
		if (describer == null) {
			try {
				describer = new PersistingDescriber(createDescriber(), readFieldTypes());
			} catch (StorageException e) {
				throw new IllegalStateException("Could not read the field types of the index", e);
			}
		}
		return describer;
	}

	/** Reads the stored field types. */
	private Map<String, EKeyedObjectType> readFieldTypes() throws StorageException {
		Map<String, EKeyedObjectType> fieldTypes = Collections.synchronizedMap(new HashMap<>());
		store.scan(TYPE_PREFIX, (key, value) -> fieldTypes.put(
				new String(key, StandardCharsets.UTF_8).substring(TYPE_PREFIX.length()),
				EKeyedObjectType.valueOf(new String(value, StandardCharsets.UTF_8))));
		return fieldTypes;
	}

	/** Stores the given objects, each as version at its timestamp. */
	public void store(PairList<Long, T> timestampedObjects) throws StorageException {
		KeyedObjectDescriber<T> objectDescriber = getDescriber();
		PairList<byte[], byte[]> keysAndValues = new PairList<>();
		for (int i = 0; i < timestampedObjects.size(); i++) {
			T object = timestampedObjects.getSecond(i);
			keysAndValues.add(versionKey(objectDescriber.getKey(object), timestampedObjects.getFirst(i)),
					StorageUtils.serialize((Serializable) object));
		}
		store.put(keysAndValues);
	}

	/** Marks the objects with the given keys (their string values) as removed at the given timestamp. */
	public void remove(Collection<?> keys, long timestamp) throws StorageException {
		PairList<byte[], byte[]> keysAndValues = new PairList<>();
		for (Object key : keys) {
			keysAndValues.add(versionKey(String.valueOf(key), timestamp), new byte[0]);
		}
		store.put(keysAndValues);
	}

	/** Returns the current version of the object with the given key, or {@code null} if there is none. */
	public T getById(String key) throws StorageException {
		return getById(key, Long.MAX_VALUE);
	}

	/** Returns the version of the object with the given key at the given time, or {@code null} if there is none. */
	public T getById(String key, long timestamp) throws StorageException {
		TreeMap<Long, T> versions = new TreeMap<>();
		List<Pair<byte[], byte[]>> entries = Collections.synchronizedList(new ArrayList<>());
		store.scan(OBJECT_PREFIX + key + '\0', (storeKey, value) -> entries.add(new Pair<>(storeKey, value)));
		for (Pair<byte[], byte[]> entry : entries) {
			versions.put(getTimestamp(entry.getFirst()), deserializeVersion(entry.getSecond()));
		}
		Map.Entry<Long, T> version = versions.floorEntry(timestamp);
		if (version == null) {
			return null;
		}
		return version.getValue();
	}

	/**
	 * Returns the histories of all objects: for each key the versions by timestamp, with {@code null} for removals.
	 */
	public Map<String, TreeMap<Long, T>> getHistories() throws StorageException {
		List<Pair<byte[], byte[]>> entries = Collections.synchronizedList(new ArrayList<>());
		store.scan(OBJECT_PREFIX, (key, value) -> entries.add(new Pair<>(key, value)));
		Map<String, TreeMap<Long, T>> histories = new HashMap<>();
		for (Pair<byte[], byte[]> entry : entries) {
			byte[] storeKey = entry.getFirst();
			String key = new String(storeKey, OBJECT_PREFIX.length(), storeKey.length - OBJECT_PREFIX.length()
					- Long.BYTES - 1, StandardCharsets.UTF_8);
			histories.computeIfAbsent(key, k -> new TreeMap<>()).put(getTimestamp(storeKey),
					deserializeVersion(entry.getSecond()));
		}
		return histories;
	}

	/** Returns the objects that exist at the given time, by key. */
	public Map<String, T> getObjectsAt(long timestamp) throws StorageException {
		Map<String, T> objects = new HashMap<>();
		getHistories().forEach((key, versions) -> {
			Map.Entry<Long, T> version = versions.floorEntry(timestamp);
			if (version != null && version.getValue() != null) {
				objects.put(key, version.getValue());
			}
		});
		return objects;
	}

	/** Returns the stored version, {@code null} for a removal. */
	private static <T> T deserializeVersion(byte[] value) throws StorageException {
		if (value == null || value.length == 0) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the store key of the version of the object at the given time. */
	private static byte[] versionKey(String key, long timestamp) {
		byte[] prefix = (OBJECT_PREFIX + key + '\0').getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(prefix.length + Long.BYTES).put(prefix).putLong(timestamp).array();
	}

	/** Returns the timestamp of a store key of a version. */
	private static long getTimestamp(byte[] storeKey) {
		return ByteBuffer.wrap(Arrays.copyOfRange(storeKey, storeKey.length - Long.BYTES, storeKey.length))
				.getLong();
	}

	/** Describer that delegates to the created one and stores added field types in the index. */
	private class PersistingDescriber extends KeyedObjectDescriber<T> {

		/** The describer delegated to. */
		private final KeyedObjectDescriber<T> delegate;

		/** Constructor, with the field types already stored in the index. */
		private PersistingDescriber(KeyedObjectDescriber<T> delegate, Map<String, EKeyedObjectType> storedTypes) {
			this.delegate = delegate;
			super.addFieldTypeMappings(storedTypes);
		}

		/** {@inheritDoc} */
		@Override
		public String getKey(T object) {
			return delegate.getKey(object);
		}

		/** {@inheritDoc} */
		@Override
		protected Map<String, Object> getRawFieldValues(T object) {
			return delegate.getRawFieldValues(object);
		}

		/** Adds the types to this describer and stores them in the index. */
		@Override
		public synchronized void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
			super.addFieldTypeMappings(fieldTypeMapping);
			PairList<byte[], byte[]> keysAndValues = new PairList<>();
			fieldTypeMapping.forEach((field, type) -> keysAndValues.add(
					(TYPE_PREFIX + normalizeFieldName(field)).getBytes(StandardCharsets.UTF_8),
					type.name().getBytes(StandardCharsets.UTF_8)));
			try {
				store.put(keysAndValues);
			} catch (StorageException e) {
				throw new IllegalStateException("Could not store the field types in the index", e);
			}
		}
	}
}
