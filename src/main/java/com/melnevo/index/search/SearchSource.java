package com.melnevo.index.search;

import java.io.Serializable;
import java.util.Objects;

/**
 * The source of search tokens: a file (code or path), an issue or a commit, identified by its kind and name.
 */
public class SearchSource implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The kind of the source. */
	private final ESearchTokenSourceType sourceType;

	/** The name of the source, e.g. the uniform path of a file or the id of an issue. */
	private final String sourceName;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the kind of the source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SearchSource)) {
			return false;
		}
		SearchSource source = (SearchSource) other;
		return sourceType == source.sourceType && sourceName.equals(source.sourceName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(sourceType, sourceName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return sourceType + ":" + sourceName;
	}
}
