package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service class for user groups. */
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** Index containing the {@link UserGroup}s. */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public UserGroupService() {
		super(UserGroup.class);
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// groupIndex is assigned only here, and the element methods read it, so they depend on
		// this check running first.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		// Only modifying requests need admin-user permission; GET requests pass without it.
		if (query.getMethod() != EHttpMethod.GET) {
			getPermissions().checkAccessAdministrativeServices();
		}
		return super.process(query);
	}

	@Override
	protected UserGroup getElement(String name, HttpQuery query) throws StorageException {
		return groupIndex.getValue(name);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(groupIndex.getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils.toArray(groupIndex.getAllEntries().extractSecondList(), UserGroup.class);
	}

	/**
	 * Deletes all elements matching the given name from the database and all related secondary indices. Any operations
	 * on these elements are afterwards invalid.
	 */
	@Override
	protected void deleteElement(UserGroup element, HttpQuery query) throws ServiceException, StorageException {
		String name = getElementName(query);
		UserGroup group = groupIndex.getValue(name);
		if (group == null) {
			throw new InternalServiceException("No such group exists: " + name);
		}
		// A group with the ADMIN role is never deleted through this service.
		if (group.getRole() == ERole.ADMIN) {
			throw new InternalServiceException("Cannot delete the admin group");
		}
		// Users are detached from the group before the group entry is removed, so no user is left
		// pointing to a missing group.
		UserGroupUtils.removeAllUsersFromGroup(group, getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.removeGroup(name);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup element, HttpQuery query) throws ServiceException, StorageException {
		putElement(getElementName(query), element);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup existingGroup, UserGroup element, HttpQuery query)
			throws ServiceException, StorageException {
		putElement(getElementName(query), element);
	}

	/** Creates the group of the given name or replaces the stored one, updating the users' memberships. */
	private void putElement(String name, UserGroup element) throws ServiceException, StorageException {
		// This runs before any index is touched, so an empty admin group is rejected without
		// partial writes.
		checkUserCount(element);

		UserGroup existingGroup = groupIndex.getValue(name);
		UserIndex userIndex = getUserIndex();

		if (existingGroup != null) {
			// The role check comes before the membership update, so a rejected role change leaves
			// user memberships untouched.
			checkRoleChange(element, existingGroup);
			// This may add the current user back into element, and it must run before
			// updateGroupMembership so the users' memberships match the stored group.
			preventAdminFromRemovingHimselfFromAdminGroup(element, existingGroup);
			UserGroupUtils.updateGroupMembership(existingGroup, element, userIndex, getServiceInfo().getMessageBroker());
			groupIndex.removeGroup(existingGroup.getName());
			groupIndex.put(element);
		} else {
			// this is a new group, so we add it to the users
			UserGroupUtils.addToGroup(element, element.getUserNames(), userIndex, getServiceInfo().getMessageBroker());
		}

		// put updated user group
		groupIndex.put(element);
	}

	/** Reading groups needs no permission. */
	@Override
	protected void checkGetAllPermissions() {
	}

	/** Reading groups needs no permission. */
	@Override
	protected void checkGetPermissions(UserGroup element) {
	}

	/** Modifying requests are checked in {@link #process(HttpQuery)}. */
	@Override
	protected void checkDeletePermissions(UserGroup element) {
	}

	/** Modifying requests are checked in {@link #process(HttpQuery)}. */
	@Override
	protected void checkEditPermissions(UserGroup element) {
	}

	/** Modifying requests are checked in {@link #process(HttpQuery)}. */
	@Override
	protected void checkCreatePermissions() {
	}

	/** Groups have no permissions of their own to create. */
	@Override
	protected void createPermissions(UserGroup newElement) {
	}

	/** Groups have no permissions of their own to delete. */
	@Override
	protected void deletePermissions(UserGroup element) {
	}

	/** The ADMIN that edits the admin group should not be able to remove himself. */
	private void preventAdminFromRemovingHimselfFromAdminGroup(UserGroup element, UserGroup existingGroup) {
		if (!isAdminGroup(element)) {
			return;
		}
		String adminUsername = getUser().getUsername();
		// The user is re-added only if they were a member before. An admin outside the group can
		// edit it without being added.
		if (existingGroup.getUserNames().contains(adminUsername) && !element.getUserNames().contains(adminUsername)) {
			// This changes the submitted element itself, which is the object stored afterwards.
			element.addUser(getUser());
		}
	}

	/** Returns true iff this is the admin group. */
	private static boolean isAdminGroup(UserGroup element) {
		return element.getRole() == ERole.ADMIN;
	}

	/** Throws exception if the admin group is empty. */
	private static void checkUserCount(UserGroup element) throws InternalServiceException {
		if (isAdminGroup(element) && element.getUserNames().isEmpty()) {
			throw new InternalServiceException("The admin group must have at least one member");
		}
	}

	/** Do not allow switching from admin group to non-admin and vice versa. */
	private static void checkRoleChange(UserGroup element, UserGroup existingGroup) throws InternalServiceException {
		if (element.getRole() == existingGroup.getRole()) {
			return;
		}
		// Changes between two non-ADMIN roles are allowed; only changes to or from ADMIN are
		// rejected.
		if (element.getRole() != ERole.ADMIN && existingGroup.getRole() != ERole.ADMIN) {
			return;
		}
		throw new InternalServiceException(
				"It is not allowed to change an ADMIN group to a non-ADMIN group and vice versa");
	}

	/** Returns the {@link UserIndex}. */
	private UserIndex getUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}
}
