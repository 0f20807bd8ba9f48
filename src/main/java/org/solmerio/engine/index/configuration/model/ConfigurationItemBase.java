package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Base class of the items that can be set in an analysis profile or project configuration:
 * options, metrics and findings. Each item has a name and is set from a string value.
 */
public abstract class ConfigurationItemBase {

	/** The name of the item. */
	private final String name;

	/** The description shown to users. */
	private final String description;

	/** The configuration that provides the item, or null if not known yet. */
	private AnalysisConfigurationBase owner;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** Returns the name of the item. */
	public String getName() {
		return name;
	}

	/** Returns the description shown to users. */
	public String getDescription() {
		return description;
	}

	/** Returns the configuration that provides the item, or null if not known. */
	/* package */ AnalysisConfigurationBase getOwner() {
		return owner;
	}

	/** Sets the configuration that provides the item. */
	/* package */ void setOwner(AnalysisConfigurationBase owner) {
		this.owner = owner;
	}

	/**
	 * Sets the item from the given string value.
	 *
	 * @throws ProjectConfigurationException
	 *             if the value is not valid for the item
	 */
	public abstract void setValue(String value) throws ProjectConfigurationException;
}
