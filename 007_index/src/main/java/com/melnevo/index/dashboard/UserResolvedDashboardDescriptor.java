package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The tiny difference between a normal dashboard descriptor and this one exists in his serialisation. */
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * These per-user flags are computed for the current user and serialized alongside the base
	 * dashboard fields.
	 */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	@JsonProperty("isPrivate")
	private final boolean isPrivate;

	@JsonProperty("isMine")
	private final boolean isMine;

	@JsonProperty("canEditRoles")
	private final boolean canEditRoles;

	@JsonProperty("isFavorite")
	public boolean isFavorite = false;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor descriptor, boolean isFavorite,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Base fields are copied one by one. A field added to DashboardDescriptor must also be
		// copied here.
		id = descriptor.id;
		comment = descriptor.comment;
		group = descriptor.group;

		this.isFavorite = isFavorite;

		name = descriptor.name;
		owner = descriptor.owner;
		// Goes through the parsed node, so the stored string is re-serialized rather than taken
		// over directly.
		setDescriptor(descriptor.getDescriptor());

		// Requires a non-null id. Permissions are checked against the dashboard id string.
		canWrite = serviceInfo.getPermissions().hasBasicPermission(EBasicPermissionScope.DASHBOARDS,
				id.toString(), EBasicPermission.EDIT);

		canEditRoles = serviceInfo.getPermissions().hasBasicPermission(EBasicPermissionScope.DASHBOARDS,
				id.toString(), EBasicPermission.EDIT_ROLES);

		PermissionIndex permissionIndex = serviceInfo.getIndexLayer()
				.openGlobalIndex(PermissionIndex.class);

		// Private means at most one non-global role assignment. For example, the owner plus one
		// shared user gives 2, so not private. isMine requires exactly one OWNER assignment for
		// the current user's name.
		isPrivate =
				permissionIndex.getBasicRoles(EBasicPermissionScope.DASHBOARDS, id.toString()).stream()
						.filter(role -> !role.isGlobal).count() <= 1;

		// check if the current user is the owner of the dashboard
		isMine = permissionIndex.getBasicRoles(EBasicPermissionScope.DASHBOARDS, id.toString()).stream()
				.filter(role -> !role.isGlobal && role.subjectType == ESubjectType.USER &&
						role.subjectId.equals(serviceInfo.getUser().getUsername()) &&
						role.roleName.equals(EBasicRole.OWNER.getReadableName())).count() == 1;
	}

	/** Constructor. */
	@JsonCreator
	public UserResolvedDashboardDescriptor(
			@JsonProperty("canWrite") boolean canWrite,
			@JsonProperty("isPrivate") boolean isPrivate,
			@JsonProperty("canEditRoles") boolean canEditRoles,
			@JsonProperty("isMine") boolean isMine
	) {
		// Only the four flags come through this constructor. Jackson fills the other properties
		// afterwards, and isFavorite stays false if it is absent.
		this.canWrite = canWrite;
		this.isPrivate = isPrivate;
		this.canEditRoles = canEditRoles;
		this.isMine = isMine;
	}

	/** Creates a list of {@link UserResolvedDashboardDescriptor} from the given dashboard descriptors. */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(
			List<? extends DashboardDescriptor> dashboards, Set<UUID> favorites, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Each dashboard triggers its own permission lookups. Favorite status comes from
		// membership of its id in favorites.
		return CollectionUtils.mapWithException(dashboards, dashboard -> new UserResolvedDashboardDescriptor(
				dashboard,
				favorites.contains(dashboard.getId()),
				serviceInfo));
	}

	/** Returns true if the currently logged in user is allowed to write this dashboard. */
	public boolean isCanWrite() {
		return canWrite;
	}

	/**
	 * Returns true if the dashboard is not visible to other users than the current user or dashboard admins.
	 * Otherwise, false is returned.
	 */
	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * Returns true if the currently logged in user is the owner of this dashboard.
	 * Otherwise, false is returned.
	 */
	public boolean isMine() {
		return isMine;
	}

	/** Returns whether the currently logged in user can edit the role assignments of this dashboard. */
	public boolean isCanEditRoles() {
		return canEditRoles;
	}
}
