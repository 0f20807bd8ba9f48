package com.melnevo.service.project;

import java.io.Serializable;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Base class for services that manage global configuration elements (e.g. analysis profiles or metric threshold
 * configurations) stored under their key in a global value index. Elements are validated against the specification
 * before they are stored; permissions are the basic permissions of the scope given by {@link #getPermissionScope()}.
 */
public abstract class ConfigurationServiceBase<T extends Serializable> extends ElementListServiceBase<T> {

	/** Constructor. */
	protected ConfigurationServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Returns the index that holds the elements by their key. */
	protected abstract SerializationBasedValueIndexBase<T> getIndex() throws StorageException;

	/** Validates the element before it is stored. */
	protected abstract void validateElement(T element, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException;

	/** Returns the key under which the element is stored. */
	protected abstract String getElementKey(T element);

	/** Returns the scope of the basic permissions of the elements. */
	protected abstract EBasicPermissionScope getPermissionScope();

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName, HttpQuery query) throws ServiceException, StorageException {
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() {
		// The listed elements are filtered by the permissions of the current user.
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(T element) throws StorageException, ServiceException {
		checkBasicPermission(element, EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(T element) throws ServiceException {
		checkBasicPermission(element, EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(T element) throws StorageException, ServiceException {
		checkBasicPermission(element, EBasicPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws StorageException, ServiceException {
		getPermissions().checkGlobalPermission(getPermissionScope().createPermission);
	}

	/** Checks the given basic permission of the current user on the element. */
	private void checkBasicPermission(T element, EBasicPermission permission) throws UnauthorizedException {
		getPermissions().checkBasicPermission(getPermissionScope(), getElementKey(element), permission);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(T newElement) throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier().makeCurrentUserOwner(getPermissionScope(),
				getElementKey(newElement));
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(T element) throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(getPermissionScope(),
				getElementKey(element));
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element, HttpQuery query) throws ServiceException, StorageException {
		getIndex().removeValue(getElementKey(element));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The key of an element can't change, as the permissions are assigned to the key.
	 */
	@Override
	protected void updateElement(T currentValue, T newValue, HttpQuery query)
			throws ServiceException, StorageException {
		String key = getElementKey(currentValue);
		if (!key.equals(getElementKey(newValue))) {
			throw new BadRequestException("The name of '" + key + "' can't be changed.");
		}
		validateElement(newValue, getServiceInfo().getSpecificationLoader());
		getIndex().setValue(key, newValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement, HttpQuery query) throws ServiceException, StorageException {
		String key = getElementKey(newElement);
		if (getIndex().hasValue(key)) {
			throw new BadRequestException("'" + key + "' already exists.");
		}
		validateElement(newElement, getServiceInfo().getSpecificationLoader());
		getIndex().setValue(key, newElement);
	}
}
