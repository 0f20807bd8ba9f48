package com.melnevo.service.search;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the search services. The search covers all projects visible to the user, or only the project given
 * by the parameter {@value #PROJECT_PARAMETER}.
 */
public abstract class SearchServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter that restricts the search to one project. */
	public static final String PROJECT_PARAMETER = "project";

	/** The project the search is restricted to, or <code>null</code> to search all visible projects. */
	private String searchedProject;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		searchedProject = query.getStringParameter(PROJECT_PARAMETER);
		if (StringUtils.isEmpty(searchedProject)) {
			searchedProject = null;
		} else {
			getPermissions().checkReadInProject(searchedProject);
		}
		return processSearchQuery(query);
	}

	/** Processes the search request. */
	protected abstract HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the ids or aliases of the projects to search. */
	protected List<String> getVisibleSearchedProjects() throws StorageException, ServiceException {
		if (searchedProject != null) {
			return Collections.singletonList(searchedProject);
		}
		return getPermissions().getVisibleProjectsIdsOrAliases();
	}

	/** The kinds of sources a search can cover. */
	public enum EQueryType {

		/** Source code and file paths. */
		CODE("code"),

		/** Issues. */
		ISSUES("issues"),

		/** Commit messages. */
		COMMITS("commits");

		/** The id used in requests. */
		private final String id;

		/** Constructor. */
		EQueryType(String id) {
			this.id = id;
		}

		/** @see #id */
		public String getId() {
			return id;
		}

		/** Returns the type with the given id (ignoring case), or <code>null</code> if there is none. */
		public static EQueryType getForID(String id) {
			for (EQueryType type : values()) {
				if (type.id.equalsIgnoreCase(id)) {
					return type;
				}
			}
			return null;
		}
	}
}
