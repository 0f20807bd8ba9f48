package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Represents a user group.
 */
public class UserGroup implements Serializable, ISubject {

	/** Serial version */
	private static final long serialVersionUID = 1L;

	/** The user names of the users. */
	private final Set<String> userNames = new HashSet<String>();

	/** Names of the projects that have this user group explicitly assigned */
	private final Set<String> projects = new HashSet<String>();

	/** The role of this */
	private final ERole role;

	/** The name of this group. */
	private final String name;

	/** The user group authentication tool */
	private final EAuthenticationTool authenticationTool;

	/**
	 * The remote group from which this group was created. May be
	 * <code>null</code>
	 */
	@Nullable
	private String remoteGroup;

	/** The remote server from which this group was created, may be null */
	@Nullable
	private String remoteServer;

	/** Creates a new group of the user role, local to this server. */
	public UserGroup(String name) {
		this(ERole.USER, name);
	}

	/** Creates a new group of the user role, imported from the given remote group and server. */
	public UserGroup(String name, EAuthenticationTool authenticationTool, String remoteGroup, String remoteServer) {
		this(ERole.USER, name, authenticationTool, remoteGroup, remoteServer);
	}

	/** Creates a new group with the given role */
	public UserGroup(ERole role, String name) {
		// No remote group or server, so originatesFrom matches such a group only with a null
		// server name.
		this(role, name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** Creates a new group with the given role */
	public UserGroup(ERole role, String name, EAuthenticationTool authenticationTool,
			String remoteGroup, String remoteServer) {
		// The name is not checked, but originatesFrom relies on a non-null authentication tool.
		CCSMAssert.isNotNull(role);
		CCSMAssert.isNotNull(authenticationTool);

		this.role = role;
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the name of the projects explicitly assigned to this group. */
	public UnmodifiableSet<String> getProjects() {
		return CollectionUtils.asUnmodifiable(projects);
	}

	/** The project names (potentially including aliases) this group is assigned to. */
	public void setProjects(Collection<String> projectNames) {
		// The arguments are copied, so later changes to them do not affect this group. Clearing
		// runs first, so a null argument empties the set before addAll throws.
		projects.clear();
		projects.addAll(projectNames);
	}

	/**
	 * Returns the role of this.
	 */
	public ERole getRole() {
		return role;
	}

	/** Adds the given user to this group. */
	public void addUser(User user) {
		// Stores the lower-cased username. The user's own group ids are not updated; User.addGroup
		// is a separate call.
		userNames.add(user.getUsername());
	}

	/** Removes the given user from this group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/**
	 * Returns the name of this.
	 */
	public String getName() {
		return name;
	}

	/** Returns the user names of the users in this group. */
	public UnmodifiableSet<String> getUserNames() {
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** Sets the user names of the users in this group. */
	public void setUserNames(Set<String> usernames) {
		// Replaces all members with a copy of the given names.
		userNames.clear();
		userNames.addAll(usernames);
	}

	/**
	 * Adds the given user names to the users of this group.
	 *
	 * @return whether the users of this group changed, i.e. at least one of the names was new.
	 */
	public boolean addUserNames(Collection<String> additionalUserNames) {
		return userNames.addAll(additionalUserNames);
	}

	/** Returns the authentication tool for this group. */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/**
	 * Returns whether this group originates from the given authentication tool
	 * and server.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// Objects.equals makes a null server name match a group with no remote server.
		return this.authenticationTool.equals(authenticationTool) && Objects.equals(remoteServer, serverName);
	}

	/** Returns the remote group name this group has been imported from. */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Sets the information of this group's origin in a remote system. */
	public void setRemoteInfo(String remoteGroup, String remoteServer) {
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the remote server this group has been imported from. */
	public String getRemoteServer() {
		return remoteServer;
	}

	/** Returns the permissions that this group grants. */
	public EPermission[] getPermissions() {
		// Permissions come only from the role; the assigned projects do not affect them.
		return role.getPermissions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return name + " (" + role + ")";
	}

	/** {@inheritDoc} */
	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}

	/** {@inheritDoc} The subject id is the group name. */
	@Override
	public String getSubjectId() {
		return name;
	}
}
