package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Thrown when the data derived from a repository is inconsistent with the repository, so that the analysis must be
 * rolled back on some branches. It holds, per branch, the timestamp to roll back to.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Counter for the ids of rollbacks in this process. */
	private static final AtomicLong ROLLBACK_ID_COUNTER = new AtomicLong();

	/** The timestamp to roll back to per branch name. */
	private final Map<String, Long> rollbackTo;

	/** Id of this rollback, unique within this process, used to correlate log entries and dumps. */
	private final long rollbackId = ROLLBACK_ID_COUNTER.incrementAndGet();

	/** Creates the exception with the reason and the timestamps to roll back to per branch. */
	public RepositoryNeedsRollbackException(String rollbackReason, Map<String, Long> rollbackTo) {
		super(rollbackReason);
		this.rollbackTo = new HashMap<>(rollbackTo);
	}

	/** Returns the reason of the rollback (the message). */
	public String getRollbackReason() {
		return getMessage();
	}

	/** Returns a copy of the timestamp to roll back to per branch. */
	public Map<String, Long> getRollbackTo() {
		return new HashMap<>(rollbackTo);
	}

	/** Returns the id of this rollback. */
	public long getRollbackId() {
		return rollbackId;
	}

	/** Returns the output commit of a job that requests this rollback. */
	public RollbackRequestedCommitDescriptor toRollbackRequest() {
		return new RollbackRequestedCommitDescriptor(CollectionUtils.map(rollbackTo.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue())), getRollbackReason());
	}
}
