package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * Base implementation of a comparison contributor for projects.
 */
public abstract class ProjectComparisonContributorBase extends InstanceComparisonContributorBase {

	/**
	 * The id addresses storage and service calls; the alias only labels contributions.
	 */
	private final String projectId;

	/** The project alias this contribution is related to. */
	protected final String projectAlias;

	/** Constructor */
	protected ProjectComparisonContributorBase(StorageLayer storageLayer, long endTimestamp, String projectId,
			String projectAlias) {
		super(storageLayer, endTimestamp);
		this.projectId = projectId;
		this.projectAlias = projectAlias;
	}

	/** {@inheritDoc} */
	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws StorageException;

	/** {@inheritDoc} */
	@Override
	public abstract ProjectComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Returns the commit descriptor for the default branch of the project.
	 */
	protected CommitDescriptor getCommitDescriptorDefaultBranch(ServerDetails serverDetails)
			throws ServiceCallException {
		ServiceClient client = new ServiceClient();
		// Each call builds a new client and asks the remote instance for its default branch, then
		// pins the commit to endTimestamp to match the local reads.
		return new CommitDescriptor(client.getDefaultBranchName(getProjectId(), serverDetails),
				endTimestamp);
	}

	/** Returns a reference to the storage system of the project with {@link #projectId}. */
	protected SchemaAwareStorageSystem getProjectStorageSystem() throws StorageException {
		// Opened on every call; several getters call this repeatedly.
		return storageLayer.openProjectStorageSystem(projectId);
	}

	/** Returns the history access option. */
	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		// The default branch name is read from the local commit descriptor index on every call,
		// and reads are pinned to that branch as of endTimestamp.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		return HistoryAccessOption.readTimestamp(defaultBranchName, endTimestamp);
	}

	/** Returns {@link #projectId} */
	public String getProjectId() {
		return projectId;
	}
}
