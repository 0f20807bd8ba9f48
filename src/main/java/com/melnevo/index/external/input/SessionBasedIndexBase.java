package com.melnevo.index.external.input;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes that hold upload sessions, at most one per commit. Besides the sessions,
 * the store maps each commit to the id of its session, under the key {@link #commitKey(CommitDescriptor)}.
 */
public abstract class SessionBasedIndexBase extends IndexBase {

	/** Prefix of the keys that map a commit to its session. Session keys never start with it. */
	private static final String COMMIT_KEY_PREFIX = "#commit#";

	/** Constructor. */
	protected SessionBasedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key under which the id of the commit's session is stored. */
	protected static byte[] commitKey(CommitDescriptor commit) {
		return StringUtils.stringToBytes(COMMIT_KEY_PREFIX + commit.getBranchName() + "#" + commit.getTimestamp());
	}

	/**
	 * Ensures that there is no open session for the commit. The mapping of a commit to a deleted
	 * session may stay in the store; it does not count.
	 *
	 * @throws StorageException
	 *             if a session exists for the commit
	 */
	protected void ensureSessionIsUnique(CommitDescriptor commit) throws StorageException {
		String sessionId = StorageUtils.deserialize(store.get(commitKey(commit)));
		if (sessionId != null && store.getWithString(sessionId) != null) {
			throw new StorageException("There already is an upload session for commit " + commit
					+ ". Only one session per commit can be open at a time.");
		}
	}
}
