package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records architecture uploads that are not analyzed yet. Keys are made of
 * branch name, architecture path and upload timestamp, separated by
 * {@link #KEY_SEPARATOR}; values tell whether the upload adds (or changes) or
 * deletes the architecture.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME)
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-upload-analysis-state";

	/** Separates the parts of the keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/** The kind of an architecture upload. */
	public enum EArchitectureUploadType {

		/** The architecture is added or changed. */
		ADD,

		/** The architecture is deleted. */
		DELETE
	}

	/** Constructor. */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/**
	 * Splits a key of the form
	 * {@code branchName#!#architecturePath#!#timestamp} into architecture path and
	 * upload commit.
	 */
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		int firstSeparator = key.indexOf(KEY_SEPARATOR);
		int lastSeparator = key.lastIndexOf(KEY_SEPARATOR);
		if (firstSeparator < 0 || firstSeparator == lastSeparator) {
			throw new IllegalArgumentException("Invalid key: " + key);
		}
		String branchName = key.substring(0, firstSeparator);
		String architecturePath = key.substring(firstSeparator + KEY_SEPARATOR.length(), lastSeparator);
		long timestamp = Long.parseLong(key.substring(lastSeparator + KEY_SEPARATOR.length()));
		return new Pair<>(architecturePath, new CommitDescriptor(branchName, timestamp));
	}

	/** Returns all entries (keys and upload types) of uploads on the given branch. */
	public PairList<String, EArchitectureUploadType> getAllEntriesForBranch(String branchName)
			throws StorageException {
		return getEntriesStartingWith(branchName + KEY_SEPARATOR);
	}
}
