package com.melnevo.index.external.input;

import java.util.Objects;

/**
 * The path of a file in an external analysis report, as given in the report and as corrected to the uniform path of
 * the file in the project.
 */
public class ImportInfoPath {

	/** The path as given in the report. */
	private final String originalPath;

	/** The uniform path of the file in the project. */
	private final String correctedPath;

	/** Constructor. */
	public ImportInfoPath(String originalPath, String correctedPath) {
		this.originalPath = originalPath;
		this.correctedPath = correctedPath;
	}

	/** Returns the path as given in the report. */
	public String getOriginalPath() {
		return originalPath;
	}

	/** Returns the uniform path of the file in the project. */
	public String getCorrectedPath() {
		return correctedPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImportInfoPath)) {
			return false;
		}
		ImportInfoPath path = (ImportInfoPath) other;
		return originalPath.equals(path.originalPath) && correctedPath.equals(path.correctedPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(originalPath, correctedPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return originalPath + " -> " + correctedPath;
	}
}
