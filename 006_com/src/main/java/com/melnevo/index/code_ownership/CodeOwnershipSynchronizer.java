package com.melnevo.index.code_ownership;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs once per commit. It adds, moves or deletes ownership entries for the files this commit
 * touched.
 */
@ASolmeRioProcessor(description = "Updates code ownership data whenever a commit is made. "
		+ "Distinguishes merge commits from normal commits.")
public class CodeOwnershipSynchronizer extends SolmeRioProcessorBase {

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision"
			+ " currently processed.")
	public CommitDescriptor commit;

	/** The index of commit descriptors. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The element history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The element history" + " index.")
	public ElementHistoryIndex historyIndex;

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * index containing repository log files with key: revision.path and value: RepositoryLogFileEntry
	 */
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * index containing current version of code ownership data with key: path and value: CodeOwnershipData
	 */
	public CodeOwnershipIndex currentOwnershipIndex;

	/**
	 * index containing previous version of code ownership data with key: path and value: CodeOwnershipData
	 */
	public CodeOwnershipIndex oldOwnershipIndex;

	/** The repository log file entry index. */
	@ASolmeRioParameter(name = "repository-log-file", minOccurrences = 1, maxOccurrences = 1, description = "The repository log file entry index.")
	public void setRepositoryLogFileIndexes(@ASolmeRioAttribute(name = "r-index", description = "The index containing"
			+ " the repository log file entries.") RepositoryLogFileIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.repositoryLogFileIndex = newIndex;
	}

	/** Sets the current and previous code ownership indexes. */
	@ASolmeRioParameter(name = "code-ownership", minOccurrences = 1, maxOccurrences = 1,
			description = "The repository log file entry index.")
	public void setOwnershipIndexes(@ASolmeRioAttribute(name = "rw-index", description = "The index containing"
					+ " the repository log file entries.") CodeOwnershipIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of"
					+ " the repository log file entries.") CodeOwnershipIndex oldIndex) {
		this.currentOwnershipIndex = newIndex;
		this.oldOwnershipIndex = oldIndex;
	}

	/**
	 * These are set at the start of process() and read by the helpers below. They keep their
	 * values between calls on the same instance.
	 */
	private boolean isMergeCommit = false;
	private RepositoryLogEntry logEntry = null;

	@Override
	public Object process() throws SolmeRioException {

		// Both lookups must run before anything reads isMergeCommit or logEntry. The code expects
		// a log entry to exist for the commit.
		determineMergeCommit();
		determineLogEntry();

		if (!ExternalUploadUtils.isCodeRepository(logEntry.getRepositoryIdentifier())) {
			// Only code repositories are relevant for code ownership
			return null;
		}

		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);
		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles = RepositoryLogFileUtils
				.augmentWithHistoryInformation(entries, historyIndex, getLogger());

		List<String> pathsToDelete = new ArrayList<>();

		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();

		List<RepositoryLogFileHistoryEntry> movedOrcopiedEntries = new ArrayList<>();
		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {

			// Added and edited files take ownership from this commit's author. Moved or copied
			// files are collected for a single lookup of their origins. Deleted paths are removed,
			// and all other change types are ignored.
			switch (entry.getChangeType()) {
			case ADD:
			case EDIT:
				updatedValues.add(entry.getUniformPath(), handleAddedOrEditedFile());
				break;
			case ORIGIN_CHANGE:
				movedOrcopiedEntries.add(entry);
				break;
			case DELETE:
				pathsToDelete.add(entry.getUniformPath());
				break;
			default:
				break;
			}
		}

		// Moved or copied files are resolved only after the loop, so all origin paths are fetched
		// from the previous index in one call.
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrcopiedEntries));

		// Removal runs before the merge. A path that is both deleted and updated in this commit
		// therefore ends with the updated value.
		currentOwnershipIndex.removeValues(pathsToDelete);
		// Data already stored for a path is combined through CodeOwnershipData::merge rather than
		// replaced.
		currentOwnershipIndex.setOrMergeValues(updatedValues, CodeOwnershipData::merge);

		return null;
	}

	/** Determine the log entry for the current commit */
	private void determineLogEntry() throws StorageException {
		logEntry = repositoryLogIndex.getEntry(commit);
	}

	/** Determines whether the current revision is a merge commit */
	private void determineMergeCommit() throws StorageException {
		isMergeCommit = commitDescriptorIndex.getCommit(commit).isMergeCommit();
	}

	/**
	 * Returns code ownership data for a newly added or edited file, based on the log entry of the current commit.
	 * To be used in conjunction with {CodeOwnershipIndex#setOrMergeValues}
	 */
	private CodeOwnershipData handleAddedOrEditedFile() {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
	}

	/** Takes copy or move operations and copies the code ownership data to the current path as well */
	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(List<RepositoryLogFileHistoryEntry> movedEntries) throws StorageException {
		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();

		List<String> originPaths = CollectionUtils.map(movedEntries, entry -> entry.getOriginPath());
		// Origins are read from the previous index, which reflects the state before this commit.
		// The loop treats the result as aligned by position with movedEntries, with null where an
		// origin is unknown.
		List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getValues(originPaths);

		// This is built once and merged into every origin that has ownership data.
		CodeOwnershipData ownershipDataForCurrentCommit = CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.get(i).getUniformPath();

			if (codeOwnershipData == null) {
				// if we don't know the origin, we just handle this like an added file
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile());
			} else {
				uniformPathsAndOwnership.add(uniformPath, CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}

		}

		return uniformPathsAndOwnership;
	}
}
