/*
 * Declares a global index of dashboard template descriptors, registered under INDEX_NAME with the
 * backup storage option, while the serialization-based base class, bound here to the descriptor
 * type, handles the values.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the dashboard templates by their qualified name.
 */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class DashboardTemplateIndex extends SerializationBasedValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		// This class keeps no state of its own, so the store is only passed on to the base class.
		super(store);
	}
}
