package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the time (in milliseconds) of the last activity of each user, by user name. */
@Index(name = UserLastActivityIndex.INDEX_NAME)
public class UserLastActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-last-activity";

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		super(store);
	}
}
