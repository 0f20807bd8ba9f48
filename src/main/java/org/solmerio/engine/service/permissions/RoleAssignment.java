package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The assignment of a role (by name) to a subject (user or group). */
@ExportToJavaScript
public class RoleAssignment implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The type of the subject. */
	@JsonProperty("subjectType")
	public final ESubjectType subjectType;

	/** The id of the subject, e.g. the user name. */
	@JsonProperty("subjectId")
	public final String subjectId;

	/** The readable name of the assigned role. */
	@JsonProperty("roleName")
	public final String roleName;

	/** Constructor. */
	@JsonCreator
	public RoleAssignment(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectId, @JsonProperty("roleName") String roleName) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
		this.roleName = roleName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		RoleAssignment assignment = (RoleAssignment) other;
		return subjectType == assignment.subjectType && Objects.equals(subjectId, assignment.subjectId)
				&& Objects.equals(roleName, assignment.roleName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(subjectType, subjectId, roleName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return subjectType + ":" + subjectId + "=" + roleName;
	}
}
