package org.solmerio.engine.service.permissions.roles;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for custom roles. Extend this class to specify which type of permissions a certain
 * role will have.
 */
@ExportToJavaScript
public abstract class RoleBase<T> implements IRole<T>, Serializable {

	/** Generated serialization UID. */
	private static final long serialVersionUID = 1L;

	/** The readable name. */
	private final String readableName;

	/** The description. */
	private final String description;

	/**
	 * The permissions of this role.
	 */
	@ExportAsType("!Array<string>")
	private final Set<T> permissions;

	/** Whether the role can be edited in the Permission editor UI */
	private final boolean isMutable;

	/** Constructor. */
	protected RoleBase(String readableName, String description, Set<T> permissions) {
		// Without an explicit flag a role is mutable, so it can be edited in the Permission editor
		// UI.
		this(readableName, description, true, permissions);
	}

	/**
	 * Constructor.
	 *
	 * @param isMutable
	 *            whether the role can be edited in the Permission editor UI
	 */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored as given and not copied, and getPermissions hands out this same
		// instance.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor. */
	protected RoleBase(String readableName, String description, T[] permissions) {
		// The array becomes a HashSet, so duplicates are dropped and element order is lost. This
		// path always yields a mutable role.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	@Override
	public String getReadableName() {
		return this.readableName;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public Set<T> getPermissions() {
		return this.permissions;
	}

	@Override
	public String toString() {
		return getReadableName();
	}

	@Override
	public boolean isMutable() {
		return this.isMutable;
	}

}
