package org.solmerio.engine.service.permissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A change of role assignments: the assignments to add and those to remove. */
@ExportToJavaScript
public class RoleChange {

	/** The role assignments to add. */
	@JsonProperty("addedRoles")
	public final Set<RoleAssignment> addedRoles;

	/** The role assignments to remove. */
	@JsonProperty("removedRoles")
	public final Set<RoleAssignment> removedRoles;

	/** Constructor. <code>null</code> sets are treated as empty. */
	@JsonCreator
	public RoleChange(@JsonProperty("addedRoles") Set<RoleAssignment> addedRoles,
			@JsonProperty("removedRoles") Set<RoleAssignment> removedRoles) {
		this.addedRoles = copyOrEmpty(addedRoles);
		this.removedRoles = copyOrEmpty(removedRoles);
	}

	/** Creates a change that assigns the role with the given name to the subject. */
	public RoleChange(ISubject subject, String roleName) {
		this(Collections.singleton(new RoleAssignment(subject.getSubjectType(), subject.getSubjectId(), roleName)),
				Collections.emptySet());
	}

	/** Returns a modifiable copy of the given set, or an empty set for <code>null</code>. */
	private static Set<RoleAssignment> copyOrEmpty(Set<RoleAssignment> assignments) {
		if (assignments == null) {
			return new HashSet<>();
		}
		return new HashSet<>(assignments);
	}

	/** Returns whether this change adds or removes any assignment. */
	public boolean hasChange() {
		return !addedRoles.isEmpty() || !removedRoles.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added: " + addedRoles + ", removed: " + removedRoles;
	}
}
