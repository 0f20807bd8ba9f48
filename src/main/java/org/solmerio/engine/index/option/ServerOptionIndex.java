package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the server options (settings of the whole instance).
 */
@Index(name = ServerOptionIndex.INDEX_NAME)
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		super(store);
	}
}
