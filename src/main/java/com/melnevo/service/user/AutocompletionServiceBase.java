package com.melnevo.service.user;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services that suggest completions for a search term (as used by the auto-completer of the UI): the
 * term is given by the parameter {@value #TOKEN_PARAMETER}, the maximal number of suggestions by
 * {@value #MAX_MATCHES_PARAMETER}.
 * 
 * @param <T>
 *            the type of the objects that are suggested.
 */
public abstract class AutocompletionServiceBase<T> extends SolmeRioServiceBase {

	/** Name of the parameter holding the term to complete. */
	public static final String TOKEN_PARAMETER = "token";

	/** Name of the parameter holding the maximal number of suggestions. */
	public static final String MAX_MATCHES_PARAMETER = "max_matches";

	/** The number of suggestions returned if none is requested. */
	private static final int DEFAULT_MAX_MATCHES = 10;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String term = StringUtils.emptyIfNull(query.getStringParameter(TOKEN_PARAMETER)).toLowerCase(Locale.ROOT);
		int maxResults = query.getIntParameter(MAX_MATCHES_PARAMETER, DEFAULT_MAX_MATCHES);
		Predicate<T> filter = object -> String.valueOf(object).toLowerCase(Locale.ROOT).contains(term);
		return serializeObjectToHttp(filterByQuerySearchTerm(filter, getResults(), maxResults), query);
	}

	/**
	 * Returns the suggestions (as strings) among the given objects that match the given filter, at most the given
	 * number.
	 */
	protected abstract List<String> filterByQuerySearchTerm(Predicate<T> filter, List<T> objects, int maxResults);

	/** Returns all objects that may be suggested to the current user. */
	protected abstract List<T> getResults() throws StorageException;
}
