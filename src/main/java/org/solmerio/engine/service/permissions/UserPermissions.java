package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The permissions of one user, combined from the roles assigned to the user and
 * to the user's groups. Created by the {@link UserPermissionsProvider}.
 */
public class UserPermissions {

	/** The logged-in user or <code>null</code> for anonymous access. */
	private final ISubject loggedInUser;

	/** The global permissions. */
	private final Set<EGlobalPermission> globalPermissions = EnumSet.noneOf(EGlobalPermission.class);

	/** The basic permissions on instances such as users, groups or dashboards. */
	private final BasicPermissions basicPermissions = new BasicPermissions();

	/** The permissions on projects. */
	private final ProjectPermissions projectPermissions = new ProjectPermissions();

	/**
	 * Constructor for permissions without any granted permission.
	 * 
	 * @param loggedInUser
	 *            the user or <code>null</code> for anonymous access.
	 */
	UserPermissions(ISubject loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	/** Adds the given global permissions. */
	void addGlobalPermissions(Set<EGlobalPermission> permissions) {
		globalPermissions.addAll(permissions);
	}

	/** Returns the basic permissions. */
	BasicPermissions getBasicPermissions() {
		return basicPermissions;
	}

	/** Returns the project permissions. */
	ProjectPermissions getProjectPermissions() {
		return projectPermissions;
	}

	/** Returns whether the user has the given global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		return globalPermissions.contains(permission);
	}

	/**
	 * Throws an {@link UnauthorizedException} if the user lacks the given global
	 * permission. A <code>null</code> permission denotes an action that needs no
	 * global permission.
	 */
	public void checkGlobalPermission(EGlobalPermission permission) throws UnauthorizedException {
		if (permission != null && !hasGlobalPermission(permission)) {
			throw new UnauthorizedException("The current user doesn't have the global permission " + permission);
		}
	}

	/**
	 * Returns whether the user may access the given configuration feature,
	 * i.e. may create the configured instances or edit at least one of them.
	 */
	public boolean mayAccessConfigurationFeature(EConfigurationFeature feature) {
		if (hasGlobalPermission(feature.globalPermission)) {
			return true;
		}
		if (feature.basicPermissionScope == null) {
			return projectPermissions.hasAnyProjectPermission(EProjectPermission.EDIT);
		}
		return basicPermissions.hasAnyBasicPermission(feature.basicPermissionScope, EBasicPermission.EDIT);
	}

	/**
	 * Returns the logged-in user and throws an {@link UnauthorizedException}
	 * for anonymous access.
	 */
	public ISubject getLoggedInUserChecked() throws UnauthorizedException {
		if (loggedInUser == null) {
			throw new UnauthorizedException("This action requires a logged-in user.");
		}
		return loggedInUser;
	}

	/** Creates a summary of these permissions for the user interface. */
	public PermissionSummary createPermissionSummary() {
		Set<EConfigurationFeature> features = EnumSet.noneOf(EConfigurationFeature.class);
		for (EConfigurationFeature feature : EConfigurationFeature.values()) {
			if (mayAccessConfigurationFeature(feature)) {
				features.add(feature);
			}
		}
		Set<EGlobalPermission> permissions = EnumSet.noneOf(EGlobalPermission.class);
		permissions.addAll(globalPermissions);
		return new PermissionSummary(permissions, features);
	}

	/**
	 * The permissions on projects: those granted for all projects and those
	 * granted per project id or alias.
	 */
	static class ProjectPermissions {

		/** The permissions granted for all projects. */
		private final Set<EProjectPermission> globalProjectPermissions = EnumSet.noneOf(EProjectPermission.class);

		/** The permissions granted per project id or alias. */
		private final Map<String, Set<EProjectPermission>> permissionsByProject = new HashMap<>();

		/** Adds permissions granted for all projects. */
		void addGlobalProjectPermissions(Set<EProjectPermission> permissions) {
			globalProjectPermissions.addAll(permissions);
		}

		/** Adds permissions granted for the given project id or alias. */
		void addProjectPermissions(String projectIdOrAlias, Set<EProjectPermission> permissions) {
			permissionsByProject.computeIfAbsent(projectIdOrAlias, key -> EnumSet.noneOf(EProjectPermission.class))
					.addAll(permissions);
		}

		/** Returns whether the permission is granted for any project. */
		boolean hasAnyProjectPermission(EProjectPermission permission) {
			return globalProjectPermissions.contains(permission)
					|| permissionsByProject.values().stream().anyMatch(permissions -> permissions.contains(permission));
		}

		/** Returns a lookup of the permissions per project id or alias. */
		PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
			return new PermissionLookup<>(globalProjectPermissions, permissionsByProject);
		}

		/**
		 * Returns whether the permission is granted on the project with the given
		 * id or alias. Returns <code>false</code> if no project is given or it
		 * cannot be resolved.
		 */
		boolean hasProjectPermission(ProjectIndex projectIndex, Optional<String> projectIdOrAlias,
				EProjectPermission permission) throws StorageException {
			if (projectIdOrAlias.isEmpty()) {
				return false;
			}
			ProjectInfo projectInfo = projectIndex.resolveProject(projectIdOrAlias.get());
			if (projectInfo == null) {
				return false;
			}
			return hasPermissionOnProject(projectInfo, permission);
		}

		/** Returns whether the permission is granted under the id or the alias of the project. */
		private boolean hasPermissionOnProject(ProjectInfo projectInfo, EProjectPermission permission) {
			PermissionLookup<EProjectPermission> lookup = getProjectPermissionLookup();
			return lookup.hasPermission(projectInfo.getId(), permission)
					|| lookup.hasPermission(projectInfo.getAlias(), permission);
		}

		/**
		 * Throws an {@link UnauthorizedException} if no project is given, it
		 * cannot be resolved or the permission is not granted on it.
		 */
		void checkProjectPermission(ProjectIndex projectIndex, Optional<String> projectIdOrAlias,
				EProjectPermission permission) throws StorageException, UnauthorizedException {
			if (projectIdOrAlias.isEmpty()) {
				throw new UnauthorizedException("No project given to check the permission " + permission + " for.");
			}
			if (!hasProjectPermission(projectIndex, projectIdOrAlias, permission)) {
				throw new UnauthorizedException("The current user doesn't have the permission " + permission
						+ " for project '" + projectIdOrAlias.get() + "' or the project doesn't exist.");
			}
		}

		/**
		 * Returns the projects on which the view permission is granted, by alias
		 * (if requested and present) or id.
		 */
		List<String> getVisibleProjects(ProjectIndex projectIndex, boolean returnAliases, boolean includeDeleting,
				boolean includeReanalyzing) throws StorageException {
			List<String> result = new ArrayList<>();
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if ((!includeDeleting && projectInfo.isDeleting())
						|| (!includeReanalyzing && projectInfo.isReanalyzing())
						|| !hasPermissionOnProject(projectInfo, EProjectPermission.VIEW)) {
					continue;
				}
				if (returnAliases && projectInfo.getAlias() != null) {
					result.add(projectInfo.getAlias());
				} else {
					result.add(projectInfo.getId());
				}
			}
			return result;
		}
	}
}
