package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

/** The internal id of a project, under which its data is stored. It does not change when the project is renamed. */
public class InternalProjectId implements Serializable, Comparable<InternalProjectId> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The id. */
	private final String id;

	/** Creates a project id. */
	public InternalProjectId(String id) {
		this.id = Objects.requireNonNull(id);
	}

	/** Orders by the id string. */
	@Override
	public int compareTo(InternalProjectId other) {
		return id.compareTo(other.id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof InternalProjectId && id.equals(((InternalProjectId) obj).id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/** Returns the id string. */
	@Override
	public String toString() {
		return id;
	}
}
