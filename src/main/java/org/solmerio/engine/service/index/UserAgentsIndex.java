package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/** Stores how often each user agent (browser or client) has been seen in requests, by user agent. */
@Index(name = UserAgentsIndex.INDEX_NAME)
public class UserAgentsIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-agents";

	/** Constructor. */
	public UserAgentsIndex(IStore store) {
		super(store);
	}

	/** Returns how often each user agent has been seen. */
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		CounterSet<String> result = new CounterSet<>();
		PairList<String, Long> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			result.inc(entries.getFirst(i), (int) Math.min(Integer.MAX_VALUE, entries.getSecond(i)));
		}
		return result;
	}
}
