package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Registry for the options of users, stored in the {@link UserOptionIndex}. The user name is the category of a user's
 * options, so that {@link #getOptions(String, org.solmerio.engine.index.option.OptionIndexBase)} with a user name
 * returns that user's options by option name.
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static UserOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized UserOptionRegistry getInstance() {
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}
}
