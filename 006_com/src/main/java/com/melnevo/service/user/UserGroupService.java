/*
 * Provides create, read, update and delete for user groups by filling in the hooks of
 * `ElementListServiceBase`. `process` stores the global group index in a field before delegating,
 * and every hook reads that field. Listings return only the groups visible to the caller. Create,
 * update and delete first change the membership recorded on user entries through `UserGroupUtils`,
 * then write the group index. Per-group VIEW, EDIT and DELETE checks and a global CREATE_GROUPS
 * check guard the operations.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Allows changing user groups.
 */
@ASolmeRioService(id = "user-groups/", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** Index with global usergroup information. */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public UserGroupService() {
		super(UserGroup.class);
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Must run before `super.process`, because every hook dispatched by the base class reads
		// `groupIndex`; without it they would see null.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		return super.process(query);
	}

	/** Returns the {@link UserIndex}. */
	private UserIndex getUserIndex() throws StorageException {
		// Opened again on each call instead of being cached in a field.
		return openGlobalIndex(UserIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup getElement(String groupName, HttpQuery query) throws StorageException {
		return groupIndex.getValue(groupName);
	}

	/**
	 * This service does nothing in here, since we need to return a filtered list of results as opposed to all results
	 */
	protected void checkGetAllPermissions() {
		//Do nothing
	}

	/** Returns the names of all groups visible to the current user. */
	protected String[] listElementNames() throws StorageException {
		// Uses the same visibility filter as `listElements`, so the names and the full listing
		// agree.
		return CollectionUtils.toArray(
				CollectionUtils.map(PermissionFilterUtils.getVisibleGroups(getPermissions(), groupIndex), (group -> group.getName())),
				String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils
				.toArray(PermissionFilterUtils.getVisibleGroups(getPermissions(), groupIndex), UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(UserGroup deletedGroup, HttpQuery query) throws StorageException, InternalServiceException {
		// The exact, case-sensitive name "Administrators" is protected from deletion.
		if ("Administrators".equals(deletedGroup.getName())) {
			throw new InternalServiceException("The group Administrators can't be deleted.");
		}

		// Membership is removed from the user records before the group entry itself is removed
		// from the index.
		UserGroupUtils.removeAllUsersFromGroup(deletedGroup, getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.removeGroup(deletedGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(UserGroup deletedGroup) throws StorageException, UnauthorizedException {
		// Clears role assignments scoped to the group's name, so they do not remain attached to
		// the deleted group.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.GROUPS, deletedGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup existingGroup, UserGroup newGroup, HttpQuery query)
			throws StorageException, InternalServiceException {
		String currentUserName = getUser().getUsername();
		// Rejected only when the group being saved is named "Administrators", the caller was in
		// the old member list and is absent from the new one; for example, if alee is removed by
		// alee, the update fails.
		if ("Administrators".equals(newGroup.getName()) && existingGroup.getUserNames().contains(currentUserName)
				&& !newGroup.getUserNames().contains(currentUserName)) {
			throw new InternalServiceException("Users aren't allowed to remove themselves from the group Administrators.");
		}

		// User records are brought in line with the difference between the old and new member
		// lists.
		UserGroupUtils.updateGroupMembership(existingGroup, newGroup, getUserIndex(), getServiceInfo().getMessageBroker());
		// The old entry is removed before the new one is stored, so a renamed group does not also
		// stay listed under its old name.
		groupIndex.removeGroup(existingGroup.getName());
		groupIndex.setGroup(newGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup newElement, HttpQuery query) throws StorageException {
		// Every listed member's record is updated before the group is stored.
		UserGroupUtils.addToGroup(newElement, newElement.getUserNames(), getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.setGroup(newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(UserGroup group) throws UnauthorizedException {
		// Viewing a group requires VIEW on that group's name.
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.EDIT);
	}

	/** Checks that the current user may create groups. */
	protected void checkCreatePermissions() throws UnauthorizedException {
		// Creation uses a global permission because no group name exists yet to check against.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(UserGroup group) throws StorageException, UnauthorizedException {
		// The creating user becomes the owner of the new group.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.GROUPS, group.getName());
	}
}
