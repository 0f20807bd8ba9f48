package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the assessment of each architecture of a project, keyed by the uniform path of the architecture. */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndexBase<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor. */
	public ArchitectureAssessmentIndex(IStore store) {
		super(store);
	}
}
