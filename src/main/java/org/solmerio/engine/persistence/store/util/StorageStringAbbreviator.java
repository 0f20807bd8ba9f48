package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps strings (e.g. uniform paths) to short int ids, so keys built from them are short. The
 * mapping is kept in the store under reserved key prefixes, in both directions, and is shared by
 * all users of the store.
 */
public class StorageStringAbbreviator {

	/** Key prefix of the entries mapping strings to ids. */
	private static final String STRING_TO_ID_PREFIX = "__abbrev_s2i__";

	/** Key prefix of the entries mapping ids to strings. */
	private static final String ID_TO_STRING_PREFIX = "__abbrev_i2s__";

	/** Key of the entry holding the next free id. */
	private static final String NEXT_ID_KEY = "__abbrev_next__";

	/** Suffix of the lock used when new ids are assigned. */
	private static final String LOCK_SUFFIX = "__abbrev_lock__";

	/** The store holding the mapping. */
	private final IStore store;

	/** Cache of known mappings from strings to ids. */
	private final Map<String, Integer> idsByString = new HashMap<>();

	/** Cache of known mappings from ids to strings. */
	private final Map<Integer, String> stringsById = new HashMap<>();

	/** Constructor. */
	public StorageStringAbbreviator(IStore store) {
		this.store = store;
	}

	/** Returns the id of the string, assigning a new one if the string is not known yet. */
	public int abbreviate(String string) throws StorageException {
		synchronized (this) {
			Integer id = idsByString.get(string);
			if (id != null) {
				return id;
			}
		}
		byte[] stored = store.get(stringKey(string));
		if (stored == null) {
			stored = assignId(string);
		}
		int id = ByteBuffer.wrap(stored).getInt();
		cache(string, id);
		return id;
	}

	/** Returns the ids of the strings, in the order of the strings. */
	public List<Integer> abbreviate(List<String> strings) throws StorageException {
		List<Integer> ids = new ArrayList<>(strings.size());
		for (String string : strings) {
			ids.add(abbreviate(string));
		}
		return ids;
	}

	/** Returns the string of the given id. Throws a {@link StorageException} for unknown ids. */
	public String unabbreviate(int id) throws StorageException {
		synchronized (this) {
			String string = stringsById.get(id);
			if (string != null) {
				return string;
			}
		}
		byte[] stored = store.get(idKey(id));
		if (stored == null) {
			throw new StorageException("Unknown abbreviation id " + id);
		}
		String string = ConvenientStore.bytesToString(stored);
		cache(string, id);
		return string;
	}

	/** Assigns a new id to the string under the store lock and returns its encoding. */
	private byte[] assignId(String string) throws StorageException {
		Lock lock = store.obtainLock(LOCK_SUFFIX);
		lock.lock();
		try {
			byte[] stored = store.get(stringKey(string));
			if (stored != null) {
				return stored;
			}
			byte[] next = store.get(ConvenientStore.stringToBytes(NEXT_ID_KEY));
			int id = 0;
			if (next != null) {
				id = ByteBuffer.wrap(next).getInt();
			}
			byte[] encodedId = ByteBuffer.allocate(Integer.BYTES).putInt(id).array();
			store.put(idKey(id), ConvenientStore.stringToBytes(string));
			store.put(stringKey(string), encodedId);
			store.put(ConvenientStore.stringToBytes(NEXT_ID_KEY),
					ByteBuffer.allocate(Integer.BYTES).putInt(id + 1).array());
			return encodedId;
		} finally {
			lock.unlock();
		}
	}

	/** Adds the mapping to the caches. */
	private synchronized void cache(String string, int id) {
		idsByString.put(string, id);
		stringsById.put(id, string);
	}

	/** Returns the key of the entry mapping the string to its id. */
	private static byte[] stringKey(String string) {
		return ConvenientStore.stringToBytes(STRING_TO_ID_PREFIX + string);
	}

	/** Returns the key of the entry mapping the id to its string. */
	private static byte[] idKey(int id) {
		return ConvenientStore.stringToBytes(ID_TO_STRING_PREFIX + id);
	}
}
