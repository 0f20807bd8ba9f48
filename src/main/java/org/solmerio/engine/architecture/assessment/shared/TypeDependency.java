package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;
import java.util.Objects;

/** A dependency from a source type (or file) to a target type (or file). */
public class TypeDependency implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The depending type. */
	private final String source;

	/** The type depended on. */
	private final String target;

	/** Constructor. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the depending type. */
	public String getSource() {
		return source;
	}

	/** Returns the type depended on. */
	public String getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TypeDependency)) {
			return false;
		}
		TypeDependency dependency = (TypeDependency) other;
		return source.equals(dependency.source) && target.equals(dependency.target);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
