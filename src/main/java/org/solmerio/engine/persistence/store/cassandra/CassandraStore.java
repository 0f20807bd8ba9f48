package org.solmerio.engine.persistence.store.cassandra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

/**
 * {@link IStore} holding all entries in one Cassandra table
 * <code>entries (partition blob, key blob, value blob, PRIMARY KEY (partition, key))</code>. The partition of an entry
 * is the start of its key (the id prefix of the logical store, see {@link SingleStoreStorageSystemProviderBase}), so
 * the entries of a logical store lie in one partition, ordered by key (blobs compare as unsigned bytes).
 */
public class CassandraStore implements IStore {

	/** The number of leading key bytes that form the partition. */
	private static final int PARTITION_LENGTH = 4;

	/** The session. */
	private final CqlSession session;

	/** The provider owning the session; used to reject access after shutdown. */
	private final SingleStoreStorageSystemProviderBase provider;

	/** Provides the locks shared by all server instances using the database. */
	private final ILockProvider lockProvider;

	/** The consistency level of reads. */
	private final ConsistencyLevel readConsistency;

	/** The consistency level of writes. */
	private final ConsistencyLevel writeConsistency;

	/** Reads a value. */
	private final PreparedStatement selectValue;

	/** Reads the entries of a partition in a key range. */
	private final PreparedStatement selectRange;

	/** Reads the keys of a partition in a key range. */
	private final PreparedStatement selectKeyRange;

	/** Reads the entries of a partition from a key on. */
	private final PreparedStatement selectFrom;

	/** Reads the keys of a partition from a key on. */
	private final PreparedStatement selectKeysFrom;

	/** Writes a value. */
	private final PreparedStatement insert;

	/** Deletes a value. */
	private final PreparedStatement delete;

	/** Lists the partitions. */
	private final PreparedStatement selectPartitions;

	/** Constructor. The table must exist in the keyspace of the session. */
	public CassandraStore(CqlSession session, SingleStoreStorageSystemProviderBase provider,
			ILockProvider lockProvider, ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		this.session = session;
		this.provider = provider;
		this.lockProvider = lockProvider;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
		selectValue = session.prepare("SELECT value FROM entries WHERE partition = ? AND key = ?");
		selectRange = session
				.prepare("SELECT key, value FROM entries WHERE partition = ? AND key >= ? AND key < ?");
		selectKeyRange = session.prepare("SELECT key FROM entries WHERE partition = ? AND key >= ? AND key < ?");
		selectFrom = session.prepare("SELECT key, value FROM entries WHERE partition = ? AND key >= ?");
		selectKeysFrom = session.prepare("SELECT key FROM entries WHERE partition = ? AND key >= ?");
		insert = session.prepare("INSERT INTO entries (partition, key, value) VALUES (?, ?, ?)");
		delete = session.prepare("DELETE FROM entries WHERE partition = ? AND key = ?");
		selectPartitions = session.prepare("SELECT DISTINCT partition FROM entries");
	}

	/** Returns the partition of the key. */
	private static byte[] partitionOf(byte[] key) {
		return Arrays.copyOf(key, Math.min(PARTITION_LENGTH, key.length));
	}

	/** Throws if the provider was shut down (the session is closed then). */
	private void checkOpen() throws StorageException {
		if (provider.isShutdown()) {
			throw new StorageException("Storage system is already shut down!");
		}
	}

	/** Executes the statement synchronously. */
	private ResultSet execute(BoundStatement statement) throws StorageException {
		try {
			return session.execute(statement);
		} catch (DriverException e) {
			throw new StorageException(e);
		}
	}

	/** Waits for all given asynchronous executions. */
	private static void awaitAll(List<CompletionStage<AsyncResultSet>> executions) throws StorageException {
		try {
			CompletableFuture.allOf(executions.stream().map(CompletionStage::toCompletableFuture)
					.toArray(CompletableFuture[]::new)).join();
		} catch (CompletionException e) {
			throw new StorageException(e.getCause());
		}
	}

	/** Returns the read statement of the value of the key. */
	private BoundStatement bindSelectValue(byte[] key) {
		return selectValue.bind(ByteBuffer.wrap(partitionOf(key)), ByteBuffer.wrap(key))
				.setConsistencyLevel(readConsistency);
	}

	/** Returns the write statement of the entry (a deletion for a {@code null} value). */
	private BoundStatement bindWrite(byte[] key, byte[] value) {
		if (value == null) {
			return delete.bind(ByteBuffer.wrap(partitionOf(key)), ByteBuffer.wrap(key))
					.setConsistencyLevel(writeConsistency);
		}
		return insert.bind(ByteBuffer.wrap(partitionOf(key)), ByteBuffer.wrap(key), ByteBuffer.wrap(value))
				.setConsistencyLevel(writeConsistency);
	}

	/** Returns the bytes of the blob, {@code null} for {@code null}. */
	private static byte[] toBytes(ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		checkOpen();
		Row row = execute(bindSelectValue(key)).one();
		if (row == null) {
			return null;
		}
		return toBytes(row.getByteBuffer("value"));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		checkOpen();
		List<CompletableFuture<byte[]>> reads = new ArrayList<>();
		for (byte[] key : keys) {
			reads.add(session.executeAsync(bindSelectValue(key)).toCompletableFuture().thenApply(resultSet -> {
				Row row = resultSet.one();
				if (row == null) {
					return null;
				}
				return toBytes(row.getByteBuffer("value"));
			}));
		}
		List<byte[]> values = new ArrayList<>(keys.size());
		try {
			for (CompletableFuture<byte[]> read : reads) {
				values.add(read.join());
			}
		} catch (CompletionException e) {
			throw new StorageException(e.getCause());
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		checkOpen();
		execute(bindWrite(key, value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		checkOpen();
		List<CompletionStage<AsyncResultSet>> writes = new ArrayList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			writes.add(session.executeAsync(bindWrite(keysValues.getFirst(i), keysValues.getSecond(i))));
		}
		awaitAll(writes);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		put(key, null);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		checkOpen();
		List<CompletionStage<AsyncResultSet>> writes = new ArrayList<>();
		for (byte[] key : keys) {
			writes.add(session.executeAsync(bindWrite(key, null)));
		}
		awaitAll(writes);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Iterates over the keys from beginKey (inclusive) to endKey (exclusive); null bounds are open. */
	private void iterate(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		checkOpen();
		byte[] begin = beginKey;
		if (begin == null) {
			begin = new byte[0];
		}
		for (byte[] partition : getPartitionsInRange(begin, endKey)) {
			BoundStatement statement;
			if (endKey == null) {
				statement = (withValues ? selectFrom : selectKeysFrom).bind(ByteBuffer.wrap(partition),
						ByteBuffer.wrap(begin));
			} else {
				statement = (withValues ? selectRange : selectKeyRange).bind(ByteBuffer.wrap(partition),
						ByteBuffer.wrap(begin), ByteBuffer.wrap(endKey));
			}
			for (Row row : execute(statement.setConsistencyLevel(readConsistency))) {
				byte[] value = null;
				if (withValues) {
					value = toBytes(row.getByteBuffer("value"));
				}
				callback.callback(toBytes(row.getByteBuffer("key")), value);
			}
		}
	}

	/**
	 * Returns the partitions that may hold keys in the range, in key order. A range within one partition needs no
	 * lookup of the partitions.
	 */
	private List<byte[]> getPartitionsInRange(byte[] begin, byte[] end) throws StorageException {
		byte[] beginPartition = partitionOf(begin);
		if (begin.length >= PARTITION_LENGTH && end != null
				&& Arrays.compareUnsigned(end, StorageUtils.generatePrefixEndKey(beginPartition)) <= 0) {
			return List.of(beginPartition);
		}
		List<byte[]> partitions = new ArrayList<>();
		for (Row row : execute(selectPartitions.bind().setConsistencyLevel(readConsistency))) {
			byte[] partition = toBytes(row.getByteBuffer("partition"));
			byte[] partitionEnd = StorageUtils.generatePrefixEndKey(partition);
			boolean endsAfterBegin = partitionEnd == null || Arrays.compareUnsigned(partitionEnd, begin) > 0;
			boolean startsBeforeEnd = end == null || Arrays.compareUnsigned(partition, end) < 0;
			if (endsAfterBegin && startsBeforeEnd) {
				partitions.add(partition);
			}
		}
		partitions.sort(Arrays::compareUnsigned);
		return partitions;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		iterate(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		iterate(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		iterate(beginKey, endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		iterate(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, false);
	}

	/** Returns the lock of the suffix, shared by all server instances using the database. */
	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock("cassandra-store/" + suffix);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}

	/** Returns a statement creating the table of the entries (if it does not exist) in the given keyspace. */
	public static SimpleStatement createTableStatement(String quotedKeyspace) {
		return SimpleStatement.newInstance("CREATE TABLE IF NOT EXISTS " + quotedKeyspace
				+ ".entries (partition blob, key blob, value blob, PRIMARY KEY (partition, key))");
	}
}
