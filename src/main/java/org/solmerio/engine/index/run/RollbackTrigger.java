package org.solmerio.engine.index.run;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rolls the analysis results of a project back: the data of the branched stores and of all
 * rollbackable indexes written at or after the job's scheduling commit (or, for a requested
 * rollback, after the requested commits) is removed. The trigger outputs the last kept commit of
 * each branch (the earliest as commit, all as hints); pending jobs for later commits are discarded
 * afterwards, so the affected commits are analyzed again.
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		Map<String, Long> timestampByBranch = determineRollbackTimestamps(jobDescriptor.getSchedulingCommit());
		if (timestampByBranch.isEmpty()) {
			getLogger().warn("Rollback without commit requested; nothing to do.");
			return;
		}
		getLogger().info("Rolling back project " + jobDescriptor.getProjectName() + " to " + timestampByBranch);
		try {
			rollback(storageLayer.openProjectStorageSystem(jobDescriptor.getProjectName()), timestampByBranch);
		} catch (StorageException e) {
			throw new SolmeRioException("Rollback failed: " + e.getMessage(), e);
		}
		List<CommitDescriptor> keptCommits = CollectionUtils.map(timestampByBranch.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue() - 1));
		outputCommitConsumer.accept(new RichCommitDescriptor(
				Collections.min(keptCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR), List.of(), keptCommits, List.of()));
	}

	/**
	 * Returns for each affected branch the first timestamp whose data is removed: the commit's for a
	 * plain commit, the one after each requested commit for a requested rollback.
	 */
	private static Map<String, Long> determineRollbackTimestamps(CommitDescriptor commit) {
		Map<String, Long> result = new HashMap<>();
		if (commit instanceof RollbackRequestedCommitDescriptor) {
			for (CommitDescriptor rollbackCommit : ((RollbackRequestedCommitDescriptor) commit).getRollbackCommits()) {
				result.merge(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp() + 1, Math::min);
			}
		} else if (commit != null) {
			result.put(commit.getBranchName(), commit.getTimestamp());
		}
		return result;
	}

	/** Removes the data of the branched stores and rollbackable indexes of the project. */
	@SuppressWarnings("unchecked")
	private static void rollback(SchemaAwareStorageSystem projectStorageSystem, Map<String, Long> timestampByBranch)
			throws StorageException {
		UUID rollbackId = UUID.randomUUID();
		for (String storeName : projectStorageSystem.getSchema().getEntryNames()) {
			SchemaEntry entry = projectStorageSystem.getSchema().getEntry(storeName);
			if (entry.usesOption(EStorageOption.NO_ROLLBACK)) {
				continue;
			}
			if (entry.usesOption(EStorageOption.BRANCHED)) {
				BranchedStoreUtils.performRollback(projectStorageSystem.openStore(storeName), timestampByBranch);
			}
			Class<?> indexClass;
			try {
				indexClass = Class.forName(entry.getIndexClass(), false, RollbackTrigger.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (IRollbackableIndex.class.isAssignableFrom(indexClass) && IProjectIndex.class.isAssignableFrom(indexClass)) {
				IRollbackableIndex index = (IRollbackableIndex) projectStorageSystem
						.openProjectIndex((Class<? extends IProjectIndex>) indexClass, storeName, null);
				index.performRollback(timestampByBranch, rollbackId);
			}
		}
	}

	/** Rollbacks run isolated from all other jobs of the project. */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	/** Rollbacks run before all other jobs. */
	@Override
	public int getExecutionOrderIndex() {
		return HIGHEST_PRIORITY_EXECUTION_ORDER;
	}

	/** After a rollback, the pending jobs for later commits are discarded. */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/** Pending rollbacks are kept when another rollback happens. */
	@Override
	public boolean preserveInCaseOfRollback() {
		return true;
	}
}
