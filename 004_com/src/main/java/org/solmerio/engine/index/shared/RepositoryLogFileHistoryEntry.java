package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Contains information about how a certain element was changed.
 */
@ExportToJavaScript
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	/**
	 * Version of this class. Update this when the members below change and make
	 * sure to add proper deserialization of the old format!
	 */
	private static final long serialVersionUID = 1;

	/** UniformPath of this entry. */
	private final String uniformPath;

	/** Creates an instance for the given path from the given history entry. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry elementHistory) {
		// All history data comes from the given entry; only the path is added here.
		super(elementHistory);
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of this entry. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public String toString() {
		// Prints timestamp, path and change type separated by single spaces.
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

}
