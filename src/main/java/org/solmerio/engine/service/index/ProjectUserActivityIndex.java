package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the time (in milliseconds) of the last activity of users in projects, by "&lt;project&gt;#&lt;user&gt;". */
@Index(name = ProjectUserActivityIndex.INDEX_NAME)
public class ProjectUserActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-user-activity";

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}
}
