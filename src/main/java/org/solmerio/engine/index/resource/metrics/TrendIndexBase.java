package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for indexes that store a value per uniform path and commit, from which the trend (history) of the value
 * of a path over commits is read. The key is the uniform path, a zero byte and the commit key.
 *
 * @param <T>
 *            the type of the values
 */
public abstract class TrendIndexBase<T extends Serializable> extends IndexBase {

	/** Separates the path from the commit in keys. */
	private static final byte PATH_SEPARATOR = 0;

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Stores the value of the path at the commit. */
	public void setValue(String uniformPath, CommitDescriptor commit, T value) throws StorageException {
		store.put(makeKey(uniformPath, commit), StorageUtils.serialize(value));
	}

	/** Returns the values of the path at those of the commits that have one, ordered by timestamp. */
	public List<TrendEntry<T>> extractTrend(String uniformPath, List<CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			keys.add(makeKey(uniformPath, commit));
		}
		List<byte[]> values = store.get(keys);
		List<TrendEntry<T>> result = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			if (values.get(i) != null) {
				T value = StorageUtils.deserialize(values.get(i));
				result.add(new TrendEntry<>(commits.get(i).getTimestamp(), value));
			}
		}
		Collections.sort(result);
		return result;
	}

	/** Returns the key of the path at the commit. */
	private static byte[] makeKey(String uniformPath, CommitDescriptor commit) {
		byte[] pathBytes = uniformPath.getBytes(StandardCharsets.UTF_8);
		byte[] commitKey = commit.toBranchTimestampKeyWithSeparator();
		byte[] key = Arrays.copyOf(pathBytes, pathBytes.length + 1 + commitKey.length);
		key[pathBytes.length] = PATH_SEPARATOR;
		System.arraycopy(commitKey, 0, key, pathBytes.length + 1, commitKey.length);
		return key;
	}

	/**
	 * A value at a point in time; entries are ordered by timestamp.
	 *
	 * @param <T>
	 *            the type of the value
	 */
	public static class TrendEntry<T> implements Comparable<TrendEntry<T>> {

		/** The timestamp. */
		private final long timestamp;

		/** The value. */
		private final T value;

		/** Creates an entry. */
		public TrendEntry(long timestamp, T value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the value. */
		public T getValue() {
			return value;
		}

		/** Orders by timestamp. */
		@Override
		public int compareTo(TrendEntry<T> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
