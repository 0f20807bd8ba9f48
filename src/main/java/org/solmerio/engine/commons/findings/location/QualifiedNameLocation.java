package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a finding at a named part of an element (e.g. a block of a model), given by its
 * qualified name.
 */
public class QualifiedNameLocation extends ElementLocation {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The qualified name of the part. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty("qualifiedName") String qualifiedName,
			@JsonProperty("location") String location, @JsonProperty("uniformPath") String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name of the part. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Returns the uniform path with the qualified name, e.g. "model.mdl:Sub/Block". */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(qualifiedName, ((QualifiedNameLocation) obj).qualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), qualifiedName);
	}
}
