package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the options of users (global). Keys are made of user name and option
 * name.
 */
@Index(name = UserOptionIndex.INDEX_NAME)
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		super(store);
	}
}
