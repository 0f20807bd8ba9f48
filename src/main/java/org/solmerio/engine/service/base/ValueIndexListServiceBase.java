package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An element list service whose elements are stored in a value index, by the
 * element name given as query target.
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Constructor. */
	protected ValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Returns the index holding the elements. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName, HttpQuery query) throws ServiceException, StorageException {
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws ServiceException, StorageException {
		return CollectionUtils.toArray(getIndex().getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element, HttpQuery query) throws ServiceException, StorageException {
		getIndex().removeValue(getElementName(query));
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T currentValue, T newValue, HttpQuery query)
			throws ServiceException, StorageException {
		getIndex().setValue(getElementName(query), newValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement, HttpQuery query) throws ServiceException, StorageException {
		getIndex().setValue(getElementName(query), newElement);
	}
}
