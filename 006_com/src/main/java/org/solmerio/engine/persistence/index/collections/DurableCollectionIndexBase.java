package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for adapters that provide advanced collections persisted to the underlying database.
 * These collections provide functionality and performance suitable only for the indexing
 * applications of SolmeRio.
 */
public abstract class DurableCollectionIndexBase extends IndexBase {

	/** Constructor. */
	protected DurableCollectionIndexBase(IStore store) {
		super(store);
	};

	/** Creates a durable set for local use in a job, as there is no support for synchronization between workers. */
	public <T extends Serializable> DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		// The name's bytes become the key prefix. Names must therefore not collide, because stored
		// keys are the prefix plus a 4-byte index.
		return new DurableSet<>(store, StringUtils.stringToBytes(name));
	}

	/** Creates a {@link DurableCounterSet}. Similar limitations to {@link #createLocalDurableSet(String)} apply. */
	public <T extends Serializable> DurableCounterSet<T> createLocalDurableCounterSet(String name)
			throws StorageException {
		return new DurableCounterSet<>(store, StringUtils.stringToBytes(name));
	}

	/**
	 * Returns a durable distributed list. Note that, while the data are durable, a separate message broker is needed
	 * for resetting the counter of the durable list. This must be reset so that future collection of data is possible.
	 * Note that, again, the connection between data and counter (stored separately) introduces the possibility of
	 * accidental inconsistencies, which, nevertheless, should be avoided by clearing both on job runtime. <br>
	 * <br>
	 * Attempting to avoid setting both data and counter at once for every update - i.e. using some batching -
	 * introduces the risk of the stored data being in an inconsistent state, making reset impossible.
	 */
	public <T extends Serializable> DurableDistributedList<T> createDistributedDurableList(
			String name,
			IMessageBroker messageBroker) {
		// The name is used both as the key prefix of the elements and, prefixed with "dlist-", as
		// the counter and lock name.
		return new DurableDistributedList<>(store, name, messageBroker);
	}

	/**
	 * Instances created with the same name share one reservation key, so IDs stay unique across
	 * them; IDs are handed out from reserved chunks.
	 */
	public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
		// The suffix keeps the generator's key apart from a collection stored under the same name.
		return new DurableIdGenerator(store, name + "-idgen");
	}

}
