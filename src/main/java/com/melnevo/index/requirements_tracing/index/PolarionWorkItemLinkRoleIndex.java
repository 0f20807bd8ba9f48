package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches the work item link roles of each Polarion project, by project id, as read from the Polarion server.
 */
@Index(name = PolarionWorkItemLinkRoleIndex.INDEX_NAME)
public class PolarionWorkItemLinkRoleIndex extends SerializationBasedValueIndexBase<ArrayList<PolarionWorkItemLinkRole>> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "polarion-work-item-link-roles";

	/** Constructor. */
	public PolarionWorkItemLinkRoleIndex(IStore store) {
		super(store);
	}
}
