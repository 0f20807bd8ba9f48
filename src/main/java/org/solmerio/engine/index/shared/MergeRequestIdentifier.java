package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a merge request: the repository it belongs to and its id on the platform. The string form is
 * <code>repository:id</code>.
 */
public class MergeRequestIdentifier implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Separates repository and id in the string form. */
	private static final char SEPARATOR = ':';

	/** The name of the repository. */
	public final String repositoryName;

	/** The id of the merge request on the platform. */
	public final long id;

	/** Creates an identifier. */
	public MergeRequestIdentifier(String repositoryName, long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/** Parses the string form (see {@link #toString()}); the id is the part after the last separator. */
	public static MergeRequestIdentifier fromString(String string) {
		int separatorIndex = string.lastIndexOf(SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not a merge request identifier: " + string);
		}
		return new MergeRequestIdentifier(string.substring(0, separatorIndex), Long.parseLong(string.substring(separatorIndex + 1)));
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MergeRequestIdentifier)) {
			return false;
		}
		MergeRequestIdentifier other = (MergeRequestIdentifier) obj;
		return Objects.equals(repositoryName, other.repositoryName) && id == other.id;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	/** Returns <code>repository:id</code>. */
	@Override
	public String toString() {
		return repositoryName + SEPARATOR + id;
	}
}
