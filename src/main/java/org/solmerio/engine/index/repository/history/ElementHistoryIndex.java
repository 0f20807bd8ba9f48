package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Branched index of the last change ({@link ElementHistoryEntry}) of each element by uniform path. Reading it at a
 * commit gives the last change of each element up to that commit.
 */
@Index(name = ElementHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ElementHistoryIndex extends SerializationBasedValueIndexBase<ElementHistoryEntry>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		super(store);
	}
}
