package com.melnevo.index.audit.analysis.xclones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the state and the results of the external clone detection
 * ({@link ExternalXCloneTrigger}) of a project: one status and the list of
 * detected clone classes.
 */
@Index(name = ExternalXCloneIndex.INDEX_NAME)
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-xclones";

	/** Key of the status. */
	private static final String STATUS_KEY = "status";

	/** Prefix of the keys of the clone classes, followed by the zero-padded id. */
	private static final String CLONE_CLASS_PREFIX = "clone-class#";

	/** Constructor. */
	public ExternalXCloneIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the stored status. If none was stored yet, returns a new status
	 * with an empty message (neither completed nor with trigger token).
	 */
	public ExternalXCloneStatus getStatus() throws StorageException {
		byte[] bytes = store.getWithString(STATUS_KEY);
		if (bytes == null) {
			return new ExternalXCloneStatus("");
		}
		return StorageUtils.deserialize(bytes);
	}

	/** Stores the given status, replacing the previous one. */
	public void updateStatus(ExternalXCloneStatus status) throws StorageException {
		store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
	}

	/** Removes all stored clone classes; the status is kept. */
	public void clearClones() throws StorageException {
		store.removeByPrefix(ConvenientStore.stringToBytes(CLONE_CLASS_PREFIX));
	}

	/** Stores the given clone class under its id, replacing a class with the same id. */
	public void addCloneClass(ExternalXCloneClass cloneClass) throws StorageException {
		store.putWithString(createKey(cloneClass.getId()), StorageUtils.serialize(cloneClass));
	}

	/** Returns all stored clone classes, ordered by id (for non-negative ids). */
	public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
		List<ExternalXCloneClass> result = new ArrayList<>();
		for (byte[] value : store.getEntriesStartingWith(CLONE_CLASS_PREFIX).extractSecondList()) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns the key of the clone class with the given id. */
	private static String createKey(int id) {
		return CLONE_CLASS_PREFIX + String.format("%010d", id);
	}
}
