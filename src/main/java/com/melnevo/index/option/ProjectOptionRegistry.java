package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Registry for the options of projects, stored in the {@link ProjectOptionIndex}
 * of the project. The category given by callers identifies the project.
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static ProjectOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized ProjectOptionRegistry getInstance() {
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}
}
