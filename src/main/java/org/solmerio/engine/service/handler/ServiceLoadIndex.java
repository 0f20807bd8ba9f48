package org.solmerio.engine.service.handler;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the number of service calls per minute, by the start of the minute (in milliseconds). */
@Index(name = ServiceLoadIndex.INDEX_NAME)
public class ServiceLoadIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "service-load";

	/** Constructor. */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}
}
