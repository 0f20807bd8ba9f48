package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An element list service base on top of {@link ValueIndexListServiceBase}.
 * Reading requires read permission for the current project, while all
 * modifications are checked with {@link #checkEditPermissions()}. No
 * per-element permissions are created or deleted.
 */
public abstract class SimpleValueIndexListServiceBase<T> extends ValueIndexListServiceBase<T> {

	/** Constructs element list service for given element class */
	protected SimpleValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Returns all elements in the index */
	@Override
	protected T[] listElements() throws StorageException {
		// The values of all index entries form the result, converted to an array of elementClass;
		// which elements a caller may see is decided only by checkGetAllPermissions.
		return CollectionUtils.toArray(getIndex().getAllEntries().extractSecondList(), elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() throws StorageException, ServiceException {
		// Listing all elements and reading a single one both need only read permission for the
		// current project.
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(T elementToGet) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(T elementToDelete) throws StorageException, UnauthorizedException {
		// Delete, edit and create all fall back to the single edit check; the element itself is
		// never consulted.
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(T elementToEdit) throws StorageException, UnauthorizedException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws StorageException, UnauthorizedException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(T newElement) {
		// Do nothing per default
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(T deletedElement) {
		// Do nothing per default
	}

	/**
	 * Checks whether the user is allowed to create, edit or delete elements.
	 */
	protected abstract void checkEditPermissions() throws StorageException, UnauthorizedException;
}
