/*
 * Narrows the return types of both creation methods to GlobalComparisonContributionBase. Callers
 * such as the snapshot trigger therefore get contributions that compute a GlobalComparisonResult
 * without casting.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for contributors that check global elements (i.e. those that aren't bound to a project) for differences.
 */
public abstract class GlobalComparisonContributorBase extends InstanceComparisonContributorBase {

	/**
	 * Unlike the project contributor factories used in the trigger, a global contributor needs
	 * only the storage layer and the end timestamp.
	 */
	protected GlobalComparisonContributorBase(StorageLayer storageLayer, long endTimestamp) {
		super(storageLayer, endTimestamp);
	}

	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;

	@Override
	public abstract GlobalComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;
}
