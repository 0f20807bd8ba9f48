package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the indexes holding the scheduling state of a project (or of the maintenance jobs):
 * the analysis state and the durable collections of the scheduler (job queue, assigned jobs, ...).
 */
public abstract class AnalysisProgressIndexBase extends DurableCollectionIndexBase {

	/** Key of the analysis state. */
	private static final String ANALYSIS_STATE_KEY = "analysis-state";

	/** Key of the progress of the revisions with open work. */
	private static final String PROGRESS_KEY = "revision-progress";

	/** Key of the number of changes of the analysis state. */
	private static final String ANALYSIS_STATE_CHANGES_KEY = "analysis-state-changes";

	/** Constructor. */
	protected AnalysisProgressIndexBase(IStore store) {
		super(store);
	}

	/** Returns the analysis state ({@link EAnalysisState#INITIAL_ANALYSIS} if none is stored). */
	public EAnalysisState getAnalysisState() throws StorageException {
		EAnalysisState state = StorageUtils.deserialize(store.getWithString(ANALYSIS_STATE_KEY));
		if (state == null) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		return state;
	}

	/** Sets the analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		store.performWithLock(() -> {
			store.putWithString(ANALYSIS_STATE_KEY, StorageUtils.serialize(state));
			store.putWithString(ANALYSIS_STATE_CHANGES_KEY, StorageUtils.serialize(getAnalysisStateChanges() + 1));
		});
	}

	/** Returns how often the analysis state has been set. */
	private long getAnalysisStateChanges() throws StorageException {
		Long changes = StorageUtils.deserialize(store.getWithString(ANALYSIS_STATE_CHANGES_KEY));
		if (changes == null) {
			return 0;
		}
		return changes;
	}

	/**
	 * Returns a tag that changes whenever the analysis state is set, for caching results that are
	 * valid as long as the analysis state is unchanged.
	 */
	public String getAnalysisStateEtag() throws StorageException {
		return getAnalysisState().name() + "-" + getAnalysisStateChanges();
	}

	/** Returns the progress of the revisions with open work, oldest first. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		ArrayList<RevisionAnalysisProgress> progress = StorageUtils.deserialize(store.getWithString(PROGRESS_KEY));
		if (progress == null) {
			return new ArrayList<>();
		}
		return progress;
	}

	/** Stores the progress of the revisions with open work. */
	public void setProgress(List<RevisionAnalysisProgress> progress) throws StorageException {
		store.putWithString(PROGRESS_KEY, StorageUtils.serialize(new ArrayList<>(progress)));
	}
}
