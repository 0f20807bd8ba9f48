package com.melnevo.index.admin.instance_import;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the state of an import of another instance: the credentials for the source instance, the overall progress and
 * the import state of each project.
 */
@Index(name = InstanceImportIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class InstanceImportIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-import";

	/** The key of the credentials. */
	private static final byte[] CREDENTIALS_KEY = toBytes("credentials");

	/** The key of the progress. */
	private static final byte[] PROGRESS_KEY = toBytes("progress");

	/** Prefix of the keys of the project states. */
	private static final String PROJECT_PREFIX = "project#";

	/** Constructor. */
	public InstanceImportIndex(IStore store) {
		super(store);
	}

	/** Returns the stored credentials of the source instance. */
	public Optional<InstanceCredentials> getCredentials() throws StorageException {
		return Optional.ofNullable(read(CREDENTIALS_KEY));
	}

	/** Stores the credentials of the source instance. */
	public void setCredentials(InstanceCredentials credentials) throws StorageException {
		store.put(CREDENTIALS_KEY, SerializationUtils.serialize(credentials));
	}

	/** Removes the credentials of the source instance. */
	public void clearCredentials() throws StorageException {
		store.remove(CREDENTIALS_KEY);
	}

	/** Returns the progress of the import; {@link EInstanceImportState#UNCONFIGURED} if nothing was stored yet. */
	public InstanceImportProgress getImportProgress() throws StorageException {
		InstanceImportProgress progress = read(PROGRESS_KEY);
		if (progress == null) {
			return new InstanceImportProgress(EInstanceImportState.UNCONFIGURED);
		}
		return progress;
	}

	/** Stores the progress of the import. */
	public void setImportProgress(InstanceImportProgress progress) throws StorageException {
		store.put(PROGRESS_KEY, SerializationUtils.serialize(progress));
	}

	/** Stores the import state of a project, replacing its previous state. */
	public void setProjectState(ProjectImportState projectState) throws StorageException {
		store.put(toBytes(PROJECT_PREFIX + projectState.getProject()), SerializationUtils.serialize(projectState));
	}

	/** Returns the import states of all projects. */
	public List<ProjectImportState> getProjectStates() throws StorageException {
		List<ProjectImportState> result = new ArrayList<>();
		store.scan(toBytes(PROJECT_PREFIX), (key, value) -> result.add(SerializationUtils.deserialize(value)));
		return result;
	}

	/** Removes all data of the import. */
	public void clearIndex() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Reads the object stored under the given key, {@code null} if there is none. */
	private <T extends Serializable> T read(byte[] key) throws StorageException {
		byte[] value = store.get(key);
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserialize(value);
	}

	/** Converts the given string to UTF-8 bytes. */
	private static byte[] toBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
