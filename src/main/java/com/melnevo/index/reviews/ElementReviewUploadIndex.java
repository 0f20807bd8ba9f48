package com.melnevo.index.reviews;

import com.melnevo.index.external.ExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stages the uploaded {@link ElementReviewCommit}s of each branch until the change retriever has processed them. */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP })
public class ElementReviewUploadIndex extends ExternalUploadIndexBase<ElementReviewCommit> {

	/** The name of the index. */
	public static final String INDEX_NAME = "element-review-uploads";

	/** Constructor. */
	public ElementReviewUploadIndex(IStore store) {
		super(store);
	}
}
