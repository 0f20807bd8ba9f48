package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base class for list based query services. Using the defined ID, elements
 * can be accessed, deleted, updated, or created as such.
 */
@ASolmeRioServiceDoc(description = "This service allows to manage a set of "
		+ "elements, i.e. provides list, create, delete, and update operations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one element", description = "If this service is called without arguments, the names of all available elements are returned. In case the boolean parameter detail"
				+ " is set, all elements are returned."
				+ "If the service is followed by a slash and the element name, the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as parameter after a slash."
				+ " The new element must be provided in the body of the method call."
				+ " If the element with the name did not yet exist, if will be created.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns the full element object instead of just the name of the element if this is set to true."),
		@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.EXISTS_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns true if the element with the name form the query target exits.") })
public abstract class ElementListServiceBase<T> extends SolmeRioServiceBase {

	/** Name of the parameter to determine the level of details returned. */
	public static final String DETAIL_PARAMETER_NAME = "detail";

	/** Name of the parameter for trying to determine the existence. */
	public static final String EXISTS_PARAMETER_NAME = "exists";

	/** The class of the elements to manage */
	protected final Class<T> elementClass;

	/** Constructor */
	protected ElementListServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/**
	 * Returns the name uniquely identifying the element from the query target.
	 */
	protected static String getElementName(HttpQuery query) {
		return StringUtils.stripPrefix(query.getTarget(), "/");
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		EHttpMethod method = query.getMethod();
		String target = query.getTarget();

		// Without a target only listing via GET is allowed; every other method is rejected before
		// any element lookup.
		if (StringUtils.isEmpty(target)) {
			if (method == EHttpMethod.GET) {
				// The list permission check runs before the detailed branch, the name-only branch
				// and the exists answer in elementsGetAllQuery.
				checkGetAllPermissions();
				if (query.getBooleanParameter(DETAIL_PARAMETER_NAME)) {
					// If both detail and exists are set, detail wins and the full elements are
					// returned.
					return elementsGetAllQueryDetailed(query);
				}
				return elementsGetAllQuery(query);
			}
			throw new BadRequestException(method
					+ " requires a target and no target was set in request.");
		}

		// The element name is the target without its leading slash.
		String elementName = getElementName(query);
		switch (method) {
		case GET:
			return elementGetQuery(elementName, query);
		case DELETE:
			return handleDeleteQuery(query, elementName);
		case PUT:
			return handlePutQuery(query, elementName);
		// Any method other than GET, DELETE or PUT on a named element is rejected.
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Handle a PUT query. Requires element name and body.
	 */
	private HttpResult handlePutQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		// The stored element decides between update and create; null means the element does not
		// exist yet, so it is created.
		T currentValue = getElement(elementName, query);
		// An empty body is rejected before parsing, for both update and create.
		if (query.getContent().isEmpty()) {
			throw new BadRequestException("PUT request with empty content.");
		}

		// Parsing throws if the content does not match the element class or yields null, so
		// newValue is never null here.
		T newValue = parseElement(query);
		if (currentValue != null) {
			return elementUpdateQuery(currentValue, newValue, query);
		}
		return elementCreateQuery(newValue, query);
	}

	/**
	 * Handle a DELETE query. Requires element name.
	 */
	private HttpResult handleDeleteQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		T currentValue = getElement(elementName, query);
		// Deleting a missing element is a bad request, not a silent success.
		if (currentValue == null) {
			throw new BadRequestException("Element doesn't exist: "
					+ elementName);
		}
		return elementDeleteQuery(currentValue, query);
	}

	/** Checks whether the user is allowed to call GET method for all. */
	protected abstract void checkGetAllPermissions()
			throws StorageException, ServiceException;

	/** Checks whether the user is allowed to call GET for this element. */
	protected abstract void checkGetPermissions(T element)
			throws StorageException, ServiceException;

	/**
	 * Checks whether the user is allowed to call DELETE method for this element
	 */
	protected abstract void checkDeletePermissions(T element)
			throws StorageException, ServiceException;

	/** Checks whether the user is allowed to call PUT method for this element */
	protected abstract void checkEditPermissions(T element)
			throws StorageException, ServiceException;

	/** Checks whether the user is allowed to call PUT method for the service. */
	protected abstract void checkCreatePermissions()
			throws StorageException, ServiceException;

	/**
	 * Creates necessary permissions for a newly added element.
	 */
	protected abstract void createPermissions(T newElement)
			throws StorageException, BadRequestException, UnauthorizedException;

	/**
	 * Returns the element matching the name, or whether it exists if the
	 * exists parameter is set.
	 */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		T element = getElement(elementName, query);
		// With exists set, the answer is only true or false, given before the null check and
		// without calling checkGetPermissions.
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			return serializeObjectToHttp(element != null, query);
		}

		if (element == null) {
			throw new BadRequestException("Resource for " + elementName
					+ " doesn't exist.");
		}
		// Read permission is checked only for an element that exists; a missing one is reported as
		// a bad request first.
		checkGetPermissions(element);
		return serializeElement(element, query);
	}

	/**
	 * The default implementation just serializes the objects. However, if more
	 * details are added etc, one might want to override this method.
	 */
	protected HttpResult serializeElement(T element, HttpQuery query) {
		return serializeObjectToHttp(element, query);
	}

	/**
	 * Returns the element matching the request. May be null.
	 */
	protected abstract T getElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Returns a list of all element names, or false if the exists parameter is
	 * set.
	 */
	protected HttpResult elementsGetAllQuery(HttpQuery query)
			throws ServiceException, StorageException {
		// Without a target there is no element name to look up, so exists always answers false
		// here.
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			return serializeObjectToHttp(false, query);
		}
		return serializeObjectToHttp(listElementNames(), query);
	}

	/**
	 * Returns a list of all objects matching the permissions. The names can be
	 * obtained from them.
	 */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query)
			throws ServiceException, StorageException {
		return serializeObjectToHttp(listElements(), query);
	}

	/**
	 * Returns a list of all element names accessible for the current user
	 */
	protected abstract String[] listElementNames()
			throws ServiceException, StorageException;

	/**
	 * Returns a list of all elements accessible for the current user.
	 */
	protected abstract T[] listElements() throws ServiceException,
			StorageException;

	/**
	 * Deletes element and all permissions for this element.
	 */
	protected HttpResult elementDeleteQuery(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException {
		// Permission is checked before anything is removed; the element's permissions are deleted
		// only after deleteElement returns without throwing.
		checkDeletePermissions(elementToDelete);
		deleteElement(elementToDelete, query);
		deletePermissions(elementToDelete);
		return createSuccessResult();
	}

	/** Deletes the actual element */
	protected abstract void deleteElement(T element, HttpQuery query)
			throws ServiceException, StorageException;

	/** Removes all permissions for a deleted element. */
	protected abstract void deletePermissions(T element)
			throws StorageException, UnauthorizedException;

	/**
	 * Updates an element after checking the edit permissions.
	 */
	protected HttpResult elementUpdateQuery(T currentValue, T newValue,
			HttpQuery query) throws ServiceException, StorageException {
		// Edit permission is checked against the stored value, not the incoming one.
		checkEditPermissions(currentValue);
		updateElement(currentValue, newValue, query);
		return createSuccessResult();
	}

	/** Updates the element. */
	protected abstract void updateElement(T currentValue, T newValue,
			HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Creates a new element and its permissions after checking with
	 * {@link #checkCreatePermissions()}.
	 */
	protected HttpResult elementCreateQuery(T newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// Create permission is checked before creation; createPermissions runs only after
		// createElement returns without throwing.
		checkCreatePermissions();
		createElement(newElement, query);
		createPermissions(newElement);
		return createSuccessResult();
	}

	/** Creates the element. */
	protected abstract void createElement(T newElement, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Parses the element from the query content. This method fails with an
	 * exception if the query content doesn't match the object, or elements are
	 * missing.
	 */
	protected T parseElement(HttpQuery query) throws ServiceException {
		return parseObjectFromHttpWithNullCheck(query, elementClass);
	}
}
