package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * A role, i.e. a named bundle of permissions that can be assigned to users and
 * groups.
 * 
 * @param <T>
 *            the type of the permissions.
 */
public interface IRole<T> {

	/** Returns the human readable name of the role, e.g. "Instance Admin". */
	String getReadableName();

	/** Returns the description of the role's semantics. */
	String getDescription();

	/** Returns the permissions of this role. */
	Set<T> getPermissions();

	/** Returns whether this role can be edited (i.e. is not a fixed default role). */
	boolean isMutable();
}
