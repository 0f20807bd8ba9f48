package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches the custom field definitions of the work item types of Polarion projects, as read from the Polarion server.
 * The keys are built by
 * {@link com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils#generatePolarionExternalToolIssueCustomFieldsIndexKey(String, String)}.
 */
@Index(name = PolarionCustomFieldIndex.INDEX_NAME)
public class PolarionCustomFieldIndex extends SerializationBasedValueIndexBase<ArrayList<ExternalToolIssueCustomField>>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "polarion-custom-fields";

	/** Constructor. */
	public PolarionCustomFieldIndex(IStore store) {
		super(store);
	}
}
