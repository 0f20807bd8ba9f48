package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the current state of the analyzed branches.
 */
@Index(name = "branch-analysis-state-index")
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex,
    IRollbackableIndex {

  /** Name of this index. */
  protected static final String INDEX_NAME = "branch-analysis-state-index";

  /**
   * The key to store the latest overall updated timestamp with. The term "updated" here means that the analysis is either done or no longer in progress.
   * 
   * This is global for all branches.
   */
  private static final String LATEST_OVERALL_HEAD_TIMESTAMP = "###latest-overall-head-timestamp###";

  /**
   * The key to store earliest rollback timestamps by branch relative to the given analysis states.
   */
  private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

  /**
   * The initial timestamp to use for the {@link #LATEST_OVERALL_HEAD_TIMESTAMP}.
   */
  private static final long INITIAL_LATEST_OVERALL_TIMESTAMP = 0L;

  /**
   * Creates a new instance of the {@link BranchAnalysisStateIndex}.
   * 
   * @param store
   *          The storage is passed to the inherited constructor.
   */
  public BranchAnalysisStateIndex(IStore store) {
    // Keys are branch names, plus the two reserved "###" keys for global data.
    super(store);
  }

  /**
   * Performs the rollback.
   *
   * @param timestampByBranch
   *          The {@link Map} that maps from branches to timestamps the respective branch should be rolled back to.
   * @throws StorageException
   *           If something goes wrong
   */
  public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
    // Reads every key in the store, so all branches with a persisted state are considered, not
    // only those passed in.
    BranchesAnalysisState branchesAnalysisState = getAllAnalysisStatesByBranch();
    HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
    Map<String, AnalysisState> currentStatesByBranch = branchesAnalysisState.analysisStateByBranch;
    Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();

    // The overall timestamp is recomputed from all branches here rather than taken from the
    // persisted value, so a rollback can lower it.
    long latestOverallTimestamp = INITIAL_LATEST_OVERALL_TIMESTAMP;

    for (Map.Entry<String, AnalysisState> branchAnalysisStateEntry : currentStatesByBranch.entrySet()) {
      String branch = branchAnalysisStateEntry.getKey();
      AnalysisState currentState = branchAnalysisStateEntry.getValue();
      Long rollbackTimestamp = timestampByBranch.get(branch);
      long currentTimestamp = currentState.getTimestamp();

      // Branches that have no persisted state are ignored, even if a rollback timestamp is given
      // for them. A branch is rolled back only if its state is later than the requested timestamp.
      if (rollbackTimestamp != null && currentTimestamp > rollbackTimestamp) {
        long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);
        // A branch skipped here adds nothing to the overall timestamp. For example, with current
        // 500, requested 300 and an earlier rollback at 200, the branch is skipped.
        if (existingRollbackTimestamp <= rollbackTimestamp) {
          // Do not roll back to a later timestamp if we have already done a rollback with an earlier timestamp
          continue;
        }

        latestOverallTimestamp = Math.max(rollbackTimestamp, latestOverallTimestamp);
        rollbackStatesByBranch.put(branch, new AnalysisState(rollbackTimestamp, EAnalysisState.ROLLBACK_ANALYSIS));
        earliestRollbacksByBranch.put(branch, rollbackTimestamp);
      } else {
        // No rollback for this branch, so its current timestamp counts
        latestOverallTimestamp = Math.max(currentTimestamp, latestOverallTimestamp);
      }
    }
    // Only rolled-back branches are rewritten. The rollback map and overall timestamp are always
    // written.
    setAnalysisStates(rollbackStatesByBranch, latestOverallTimestamp, earliestRollbacksByBranch);
  }

  /**
   * Gets all branches together with their corresponding analysis states.
   * 
   * @return The {@link BranchesAnalysisState} that contains all branches and their current analysis state.
   */
  private BranchesAnalysisState getAllAnalysisStatesByBranch() throws StorageException {
    PairList<String, byte[]> rawValues = StorageUtils.listStringKeysAndValues(store);

    Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();
    HashMap<String, Long> earliestRollbackByBranch = new HashMap<>();
    Long latestOverallTimestamp = null;

    for (Pair<String, byte[]> entry : rawValues) {
      String key = entry.getFirst();
      byte[] value = entry.getSecond();
      switch (key) {
        // Any key other than the two reserved ones is read as a branch name, so a branch must
        // never be named like a reserved key.
        case LATEST_OVERALL_HEAD_TIMESTAMP -> latestOverallTimestamp = StorageUtils.deserialize(value);
        case EARLIEST_ROLLBACK_BY_BRANCH -> earliestRollbackByBranch = StorageUtils.deserialize(value);
        default -> analysisStatesByBranch.put(key, StorageUtils.deserialize(value));
      }
    }
    return new BranchesAnalysisState(analysisStatesByBranch, latestOverallTimestamp, earliestRollbackByBranch);
  }

  /**
   * Get analysis state corresponding to the given branch.
   */
  public AnalysisState getAnalysisState(String branch) throws StorageException {
    return StorageUtils.deserialize(store.getWithString(branch));
  }

  /**
   * Gets the analysis states of the given branches.
   * 
   * @param branches
   *          The branches to retrieve the state for.
   * @return The {@link BranchesAnalysisState} filtered from all branches.
   */
  private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {

    // The two reserved keys go last, so results at positions size-2 and size-1 belong to them and
    // all earlier positions are branches.
    List<String> keys = new ArrayList<>(branches);
    keys.add(EARLIEST_ROLLBACK_BY_BRANCH);
    keys.add(LATEST_OVERALL_HEAD_TIMESTAMP);
    List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);

    Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();
    int i = 0;
    for (; i < keys.size() - 2; i++) {
      AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
      // A null result means the branch has no stored state, and it is left out of the map.
      if (analysisState != null) {
        analysisStatesByBranch.put(keys.get(i), analysisState);
      }
    }
    HashMap<String, Long> earliestRollbackByBranch = StorageUtils.deserialize(
        serializedAnalysisStates.get(serializedAnalysisStates.size() - 2));
    Long latestOverallAnalysedTimestamp = StorageUtils.deserialize(
        serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));
    return new BranchesAnalysisState(analysisStatesByBranch, latestOverallAnalysedTimestamp,
        Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
  }

  /**
   * Project change task.
   *
   * This gets the current analysis state for all branches to update and replaces them with a new one.
   *
   * This is what the identifier should be the oldest not finished commit:
   *
   * <pre>
   *     oldestNotFinished = min(
   *         "smallest PRE_ANNOUNCED in announced commit file",
   *         "smallest timestamp in ancestry file",
   *         "previous analysis state head (if in live state)"
   *     )
   * </pre>
   *
   * The first two points should include everything that is not yet finished, since neither predecessors are known, and neither have we
   * seen any indication of progress yet. The last point will always be in the ancestry file, so that we can discard everything until
   * that branch is encountered.
   * 
   * @param branchesToUpdate
   *          List of all branches to update.
   * @param finishedCommits
   *          List of all finished commits.
   * @param unfinishedCommits
   *          List of all unfinished commits.
   * @param firstPreAnnouncedCommits
   *          List of all pre announced commits that have no predecessor.
   */
  public void updateBranchAnalysisStates(Set<String> branchesToUpdate, List<CommitDescriptor> finishedCommits,
                                         Set<CommitDescriptor> unfinishedCommits,
                                         List<CommitDescriptor> firstPreAnnouncedCommits) throws StorageException {

    // Commits on other branches are dropped, so only the requested branches receive new states
    // from commits.
    unfinishedCommits =
        CollectionUtils.filterToSet(unfinishedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));
    firstPreAnnouncedCommits =
        CollectionUtils.filter(firstPreAnnouncedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));

    Map<String, Long> earliestUnfinishedTimestampsByBranch =
        getEarliestUnfinishedTimestampsByBranch(unfinishedCommits, firstPreAnnouncedCommits);

    // This read must happen before new states are computed, because unchanged states are detected
    // by comparing against it.
    BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);

    Map<String, AnalysisState> newStates = new HashMap<>();

    // calculate new states for unfinished commits
    earliestUnfinishedTimestampsByBranch.forEach(
        (branch, timestamp) -> newStates.put(branch,
            new AnalysisState(timestamp, getNextAnalysisState(branchesAnalysisState, branch))));

    // mark branches next commit as LIVE_ANALYSIS if no information about the unfinished commit is present
    finishedCommits.forEach(
        commit -> setToLiveAnalysisIfNoStateIsPresent(newStates, commit.getBranchName(), commit.getTimestamp()));

    // rollbacks may only be cleared if no information about the unfinished commit is present
    branchesAnalysisState.earliestRollbackByBranch.entrySet()
        .removeIf(entry -> setToLiveAnalysisIfNoStateIsPresent(
            newStates, entry.getKey(), entry.getValue()));

    // remove entry if the state has not changed
    newStates.entrySet().removeIf(
        entry -> Objects.equals(branchesAnalysisState.analysisStateByBranch.get(entry.getKey()), entry.getValue()));

    // If there are no new states, Long.MIN_VALUE makes the max below keep the persisted value, so
    // this path never lowers the overall timestamp.
    long maxNewTimestamp =
        newStates.values().stream().map(AnalysisState::getTimestamp).max(Long::compare).orElse(Long.MIN_VALUE);
    setAnalysisStates(newStates, Math.max(branchesAnalysisState.latestOverallAnalysedTimestamp, maxNewTimestamp),
        branchesAnalysisState.earliestRollbackByBranch);
  }

  /**
   * Update the branch to {@link EAnalysisState#LIVE_ANALYSIS} if there is no information about the given branch.
   * 
   * @param newStates
   *          Updated states of all branches.
   * @param branch
   *          Branch for which the information should be set if they do not already exist.
   * @param timestamp
   *          Timestamp of the next live commit.
   * @return true iff the next state was set to live.
   */
  private static boolean setToLiveAnalysisIfNoStateIsPresent(Map<String, AnalysisState> newStates, String branch,
                                                             long timestamp) {
    // Returning false leaves an existing, earlier-decided state untouched.
    if (!newStates.containsKey(branch)) {
      newStates.put(branch, new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS));
      return true;
    }
    return false;
  }

  /**
   * Gets the next analysis state, depending on the old, persisted state.
   * 
   * @param branchesAnalysisState
   *          The {@link BranchesAnalysisState} used to get the current {@link AnalysisState}.
   * @param branch
   *          The branch, for which the next {@link AnalysisState} should be retrieved for.
   * @return The corresponding {@link EAnalysisState} with an absent value of e.g. a timestamp.
   */
  private static EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState, String branch) {
    // A branch with no persisted state starts with its initial analysis.
    if (!branchesAnalysisState.analysisStateByBranch.containsKey(branch)) {
      return EAnalysisState.INITIAL_ANALYSIS;
    }
    AnalysisState oldState = branchesAnalysisState.analysisStateByBranch.get(branch);
    // A rollback state stays in place until it is replaced by LIVE_ANALYSIS through the rollback
    // map. Any other previous state, including LIVE, continues as history.
    if (oldState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
      return EAnalysisState.ROLLBACK_ANALYSIS;
    }
    return EAnalysisState.HISTORY_ANALYSIS;
  }

  /**
   * Updates the earliest unfinished commit timestamp by branch if the compared timestamp is earlier. If no timestamp has been
   * registered by branch yet, initializes the timestamp with the value of the commit timestamp.
   * 
   * @param earliestUnfinishedCommitTimestampByBranch
   *          The {@link Map}, which has the earliest unfinished commit timestamps by branch.
   * @param commit
   *          The {@link CommitDescriptor}, whose timestamp is used to calculate the earliest unfinished timestamp.
   */
  private static void updateWithMinimumTimestamp(Map<String, Long> earliestUnfinishedCommitTimestampByBranch,
                                                 CommitDescriptor commit) {
    // Keeps the per-branch minimum. For example, timestamps 100 and then 80 leave 80.
    earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(),
        (key, value) -> {
          if (value == null) {
            return commit.getTimestamp();
          }
          return Math.min(commit.getTimestamp(), value);
        });
  }

  /**
   * Return the earliest unfinished commit timestamp by branch.
   * 
   * @param unfinishedCommits
   *          List of all unfinished commits.
   * @param preAnnounecdCommits
   *          List of all pre-announced commits.
   * @return Returns a {@link Map}, which contains the earliest unfinished commit timestamps by branch name.
   */
  private static Map<String, Long> getEarliestUnfinishedTimestampsByBranch(
      Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnounecdCommits) {

    Map<String, Long> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();

    // Both sources feed the same minimum, so the earliest commit across both wins for each branch.
    unfinishedCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));
    preAnnounecdCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));

    return earliestUnfinishedCommitTimestampByBranch;
  }

  /**
   * Sets multiple analysis states and the latest updated timestamp.
   * 
   * @param newStates
   *          The new {@link AnalysisState}s that have been updated.
   * @param latestFinishedTimestamp
   *          The latest timestamp that the project has been updated with.
   * @param earliestRollbackByBranch
   *          The {@link Map} containing the earliest rollback timestamps by branch.
   * @throws StorageException
   *           If something goes wrong
   */
  private void setAnalysisStates(Map<String, AnalysisState> newStates, Long latestFinishedTimestamp,
                                 HashMap<String, Long> earliestRollbackByBranch) throws StorageException {
    PairList<String, byte[]> updatedData = new PairList<>(newStates.size());
    for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
      updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
    }
    // Everything is handed to the store in one put call, including both reserved keys.
    updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));
    updatedData.add(LATEST_OVERALL_HEAD_TIMESTAMP, StorageUtils.serialize(latestFinishedTimestamp));
    store.putWithStrings(updatedData);
  }

  /**
   * Returns the entry of the latest finished timestamp.
   * 
   * @return The timestamp of the latest finished {@link CommitDescriptor}.
   */
  public Long getLatestOverallAnalysedTimestamp() throws StorageException {
    // This is null if no state has ever been written.
    return StorageUtils.deserialize(store.getWithString(LATEST_OVERALL_HEAD_TIMESTAMP));
  }
  
  /**
   * Only visible for testing!
   * 
   * Sets an analysis state for the branch for the given commit.
   */
  public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState) throws StorageException {
    // Writes only the branch key and leaves the reserved keys unchanged.
    store.putWithString(commit.getBranchName(), StorageUtils.serialize(new AnalysisState(commit.getTimestamp(), analysisState)));
  }

  /**
   * Encapsulates the {@link AnalysisState}s by branch, the latest overall analyzed commit timestamp and the earliest
   * rollback timestamps by branch.
   */
  private class BranchesAnalysisState {
    private final Map<String, AnalysisState> analysisStateByBranch;
    private final long latestOverallAnalysedTimestamp;
    private final HashMap<String, Long> earliestRollbackByBranch;

    private BranchesAnalysisState(Map<String, AnalysisState> analysisStateByBranch,
                                  Long latestOverallAnalysedTimestamp, HashMap<String, Long> earliestRollbackByBranch) {
      this.analysisStateByBranch = analysisStateByBranch;

      // A store that has never written the overall timestamp is treated as 0.
      if (latestOverallAnalysedTimestamp == null) {
        this.latestOverallAnalysedTimestamp = INITIAL_LATEST_OVERALL_TIMESTAMP;
      } else {
        this.latestOverallAnalysedTimestamp = latestOverallAnalysedTimestamp;
      }

      this.earliestRollbackByBranch = earliestRollbackByBranch;
    }
  }
}
