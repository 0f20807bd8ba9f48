package org.solmerio.engine.index.code_clones.core;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** One instance of cloned code: a region of a file. */
public class Clone {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The region of the clone. */
	private final TextRegionLocation location;

	/** Constructor. */
	public Clone(String uniformPath, TextRegionLocation location) {
		this.uniformPath = uniformPath;
		this.location = location;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the clone. */
	public TextRegionLocation getLocation() {
		return location;
	}
}
