package com.melnevo.index.dashboard;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Data index that stores {@link DashboardDescriptor} objects (addressed by ID). */
@Index(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardIndex implements IGlobalIndex {

	/** The index name */
	public static final String INDEX_NAME = "dashboards";

	/** Underlying index delegate. */
	private final SerializationBasedValueIndex<DashboardDescriptor> delegateIndex;

	/** Constructor. */
	public DashboardIndex(IStore store) {
		delegateIndex = new SerializationBasedValueIndex<>(store);
	}

	/** Stores the given dashboard. */
	void storeDashboard(DashboardDescriptor dashboard) throws StorageException {
		// The key is the UUID string, so the id must be set. Storing again under the same id
		// reuses that key. This is package-private because DashboardUtils also maintains the
		// project mappings.
		delegateIndex.setValue(dashboard.getId().toString(), dashboard);
	}

	/** Retrieves the given dashboards. */
	public List<DashboardDescriptor> getDashboards(Set<UUID> dashboardIds) throws StorageException {
		// Ids are converted to the same string form that storeDashboard uses as keys.
		return delegateIndex.getValues(CollectionUtils.map(dashboardIds, UUID::toString));
	}

	/** Retrieves the dashboard with the given ID. May return <code>null</code>. */
	public DashboardDescriptor getDashboard(UUID dashboardId) throws StorageException {
		return delegateIndex.getValue(dashboardId.toString());
	}

	/** Retrieves the all dashboard descriptors which are stored in the index. */
	public List<DashboardDescriptor> getAllDashboards() throws StorageException {
		// Only the stored descriptors are returned; their UUID-string keys are dropped.
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/** Removes the given dashboard. */
	void removeDashboard(UUID dashboardId) throws StorageException {
		// Leaves the project mappings untouched. DashboardUtils.removeDashboardFromIndexes clears
		// both.
		delegateIndex.removeValue(dashboardId.toString());
	}

}
