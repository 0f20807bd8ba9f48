package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for services that provide introduction and removal information for findings. It helps determining the
 * relevant diff information and also contains a public class that can be used for serializing results.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends SolmeRioServiceBase {

	/**
	 * Create an instance of {@link TrackedFindingWithDiffInfo} and determine the diff info.
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		// Creation info is computed before removal info. Each call opens indexes and may fail with
		// a StorageException or an assertion error.
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding),
				determineRemovalInfo(finding));
	}


	/**
	 * {@link Pair} with the two important parts here: "{@link DiffInputDescription}": The diff input
	 * if the finding was modified by changes in the finding (creation or removal) commit.
	 * "{@link Boolean}": Whether the finding was affected by changes made outside of the current change.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {

		CommitDescriptor birthCommit = finding.getBirthCommit();
		// The finding is read as it was at its birth commit on the birth branch, because its
		// current location may differ from where it first appeared.
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());

		TrackedFinding initialFinding = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess)
				.getValue(finding.getId());
		CCSMAssert.isNotNull(initialFinding, "No corresponding initial finding found at birth commit " + birthCommit +
				" for finding " + finding);

		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		// This entry is the last change to the finding's file as of the birth commit.
		ElementHistoryEntry creationHistoryEntry = historyIndex
				.getValue(initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);

		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry, historyIndex);
	}

	private Pair<DiffInputDescription, Boolean> determineCreationInfo(
			TrackedFinding initialFinding, CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry,
			ElementHistoryIndex birthHistoryIndex) throws StorageException {
		// If the file's last change is older than the birth commit, that commit did not touch the
		// file. The finding is then reported as created by another change, with no diff.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			return new Pair<>(null, true);
		}
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ADD) {
			// The file was added in the birth commit, so there is nothing to diff against.
			return noDiff();
		}

		// Finding was introduced by a move or an edit:
		DiffInputLocation leftLocation;
		// An origin change yields a diff only for a move. If the origin still exists and is not
		// deleted, there is no diff.
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
			if (!isMove(creationHistoryEntry, birthHistoryIndex)) {
				return noDiff();
			}
			leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(), creationHistoryEntry.getOriginCommit());
		} else {
			// For a plain edit, the left side is the same path at the birth commit's parent.
			leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(), resolveParent(birthCommit));
		}
		// Stays -1 when the location has no text region. Only the right side carries the line
		// here, because the finding exists there.
		int line = -1;
		if (initialFinding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
		}
		DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
				birthCommit, line);
		return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
	}

	private static Pair<DiffInputDescription, Boolean> noDiff() {
		return new Pair<>(null, false);
	}

	/**
	 * Determine whether the given creation history entry represents a move, i.e. its origin entry is either not
	 * present in the given history index or has been deleted.
	 */
	private static boolean isMove(ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		// A missing origin entry counts as a move, just like a deleted origin.
		ElementHistoryEntry originEntry = birthHistoryIndex.getValue(creationHistoryEntry.getOriginPath());
		return originEntry == null || originEntry.getChangeType() == ERepositoryChangeType.DELETE;
	}

	/**
	 * Similar to {@link #determineCreationInfo}
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
		// An alive finding has no removal, so it gets no diff and is not flagged as removed by
		// another change.
		if (finding.isAlive()) {
			return noDiff();
		}

		CommitDescriptor deathCommit = finding.getDeathCommit();
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(deathCommit.getBranchName(), deathCommit.getTimestamp()));
		ElementHistoryEntry removalHistoryEntry = historyIndex
				.getValue(finding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(removalHistoryEntry);

		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding,
			CommitDescriptor deathCommit, ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex)
			throws StorageException {
		// Mirrors the creation case: if the file was not changed in the death commit, the finding
		// is reported as removed by another change.
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			return new Pair<>(null, true);
		}

		// Here the line goes on the left side, since the finding exists only before its death
		// commit.
		int line = -1;
		if (finding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}

		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);
		if (removalHistoryEntry.getChangeType() == ERepositoryChangeType.EDIT) {
			return new Pair<>(new DiffInputDescription(leftLocation,
					new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
		}

		// Finding was removed or changed by move:
		DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
		if (renameTarget != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
		}

		return noDiff();
	}

	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex) throws StorageException {
		// All files touched in the death commit are candidates, except deleted ones.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);

		List<String> candidatePaths = new ArrayList<>();
		for (RepositoryLogFileEntry file : files) {
			if (!file.isDeleted()) {
				candidatePaths.add(file.getUniformPath());
			}
		}
		if (candidatePaths.isEmpty()) {
			return null;
		}

		// Read by position, so historyEntries must line up with candidatePaths. Null elements are
		// skipped.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(candidatePaths);

		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			// The first candidate whose origin path equals the finding's path wins. Any later
			// matches are ignored.
			if (entry != null &&
					finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
				return new DiffInputLocation(candidatePaths.get(i), deathCommit);
			}
		}
		return null;
	}

	/** Tracked finding including diff information about the creation and removal of the finding. */
	@ExportToJavaScript
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		/** Current serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/** {@link DiffInputDescription} for creation (see {@link #determineCreationInfo}. */
		private final DiffInputDescription creationDiff;

		/** {@link Boolean} for creation (see {@link #determineCreationInfo}. */
		private final boolean createdByOtherChange;

		/** {@link DiffInputDescription} for removal (see {@link #determineRemovalInfo}. */
		private final DiffInputDescription removalDiff;

		/** {@link Boolean} for removal (see {@link #determineRemovalInfo}. */
		private final boolean removedByOtherChange;

		/** Constructor. */
		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
				Pair<DiffInputDescription, Boolean> creationInfo,
				Pair<DiffInputDescription, Boolean> removalInfo) {
			super(trackedFinding);

			creationDiff = creationInfo.getFirst();
			// The Boolean is unboxed here. Every pair built in this class holds a non-null second
			// value.
			createdByOtherChange = creationInfo.getSecond();
			removalDiff = removalInfo.getFirst();
			removedByOtherChange = removalInfo.getSecond();
		}

		/** @see #creationDiff */
		public DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		/** @see #createdByOtherChange */
		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		/** @see #removalDiff */
		public DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		/** @see #removedByOtherChange */
		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}
	}
}
