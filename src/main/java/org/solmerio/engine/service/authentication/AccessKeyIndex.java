package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the access keys of the users (for access via basic authentication), by user name. */
@Index(name = AccessKeyIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED, EStorageOption.BACKUP })
public class AccessKeyIndex extends StringIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "access-keys";

	/** Constructor. */
	public AccessKeyIndex(IStore store) {
		super(store);
	}
}
