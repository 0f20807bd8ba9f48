package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of meta data of a storage system (e.g. its index schema, storage version or project
 * configuration). Each value is stored under the name of its class (or under an explicit key).
 */
@Index(name = MetaIndex.STORE_NAME)
public class MetaIndex extends IndexBase implements IGlobalIndex, IProjectIndex {

	/** Name of the store of the meta index. */
	public static final String STORE_NAME = "_meta";

	/** Key of the salt used for pseudonymizing user names. */
	private static final String USER_PSEUDONYMIZATION_SALT_KEY = "user-pseudonymization-salt";

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the value stored for the class, or <code>null</code>. */
	public <T extends Serializable> T getValue(Class<T> valueClass) throws StorageException {
		return valueClass.cast(StorageUtils.deserialize(store.getWithString(valueClass.getName())));
	}

	/** Stores the value for the class. A <code>null</code> value removes the stored one. */
	public <T extends Serializable> void setValue(T value, Class<T> valueClass) throws StorageException {
		if (value == null) {
			store.removeWithString(valueClass.getName());
			return;
		}
		store.putWithString(valueClass.getName(), StorageUtils.serialize(value));
	}

	/** Stores a long value under the given key. */
	public void setLongValue(String key, long value) throws StorageException {
		store.putWithString(key, ByteBuffer.allocate(Long.BYTES).putLong(value).array());
	}

	/**
	 * Returns the salt used for pseudonymizing user names. It is created randomly on first use and
	 * kept in this index.
	 */
	public String getUserPseudonymizationSalt() throws StorageException {
		byte[] stored = store.getWithString(USER_PSEUDONYMIZATION_SALT_KEY);
		if (stored != null) {
			return StorageUtils.deserialize(stored);
		}
		Lock lock = store.obtainLock(USER_PSEUDONYMIZATION_SALT_KEY);
		lock.lock();
		try {
			stored = store.getWithString(USER_PSEUDONYMIZATION_SALT_KEY);
			if (stored != null) {
				return StorageUtils.deserialize(stored);
			}
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			String salt = HexFormat.of().formatHex(random);
			store.putWithString(USER_PSEUDONYMIZATION_SALT_KEY, StorageUtils.serialize(salt));
			return salt;
		} finally {
			lock.unlock();
		}
	}
}
