package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

/** The public id of a project, i.e. the id (or alias) under which users and services address it. */
public class PublicProjectId implements Serializable, Comparable<PublicProjectId> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The id. */
	private final String id;

	/** Creates a project id. */
	public PublicProjectId(String id) {
		this.id = Objects.requireNonNull(id);
	}

	/** Orders by the id string. */
	@Override
	public int compareTo(PublicProjectId other) {
		return id.compareTo(other.id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PublicProjectId && id.equals(((PublicProjectId) obj).id);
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
