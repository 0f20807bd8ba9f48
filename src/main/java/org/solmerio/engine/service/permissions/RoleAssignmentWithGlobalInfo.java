package org.solmerio.engine.service.permissions;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A role assignment together with the information whether the role is
 * assigned globally (i.e. for all instances) or only for one instance.
 */
@ExportToJavaScript
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether the role is assigned globally. */
	@JsonProperty("isGlobal")
	public final boolean isGlobal;

	/** Constructor. */
	@JsonCreator
	public RoleAssignmentWithGlobalInfo(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectId, @JsonProperty("roleName") String roleName,
			@JsonProperty("isGlobal") boolean isGlobal) {
		super(subjectType, subjectId, roleName);
		this.isGlobal = isGlobal;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && isGlobal == ((RoleAssignmentWithGlobalInfo) other).isGlobal;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), isGlobal);
	}
}
