package com.melnevo.index.parse_log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the problems found when scanning and parsing files, see {@link DetailedParseLogEntry}. An entry is stored
 * under its file, commit, line and message, so storing the same problem again replaces it. One log holds all branches.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parse-log";

	/** Separates the parts of the keys. */
	private static final char KEY_SEPARATOR = '\0';

	/** Constructor. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Stores the given entry. */
	public void persistLogEntry(DetailedParseLogEntry entry) throws StorageException {
		String key = entry.getUniformPath() + KEY_SEPARATOR + entry.getCommit().getTimestamp() + KEY_SEPARATOR
				+ entry.getLine() + KEY_SEPARATOR + entry.getMessage();
		store.put(key.getBytes(StandardCharsets.UTF_8), SerializationUtils.serialize(entry));
	}

	/** Returns all entries, ordered by file. */
	public List<DetailedParseLogEntry> getAllParseLogEntries() throws StorageException {
		List<DetailedParseLogEntry> result = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> result.add(SerializationUtils.deserialize(value)));
		return result;
	}

	/** Returns the number of entries. */
	public int getNumberOfEntries() throws StorageException {
		int[] count = new int[1];
		store.scanKeys(new byte[0], (key, value) -> count[0] += 1);
		return count[0];
	}

	/** Returns whether there are any entries. */
	public boolean hasEntries() throws StorageException {
		return getNumberOfEntries() > 0;
	}
}
