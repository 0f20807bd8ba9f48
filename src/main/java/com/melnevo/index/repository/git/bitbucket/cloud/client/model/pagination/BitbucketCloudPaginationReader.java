package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Reads all objects of a paginated Bitbucket Cloud API response by following the links to the next pages.
 */
public class BitbucketCloudPaginationReader {

	/** A page of a paginated response. */
	public interface IPage<T> {

		/** Returns the objects on this page. */
		List<T> getValues();

		/** Returns the URL of the next page, or {@code null} on the last page. */
		String getNext();
	}

	/** Fetches the page with the given URL. */
	@FunctionalInterface
	public interface IPageFetcher<P> {

		/** Fetches the page with the given URL. */
		P fetch(String url) throws ServiceCallException, StorageException;
	}

	/** Returns the objects of all pages, starting at the given URL. */
	public static <T, P extends IPage<T>> List<T> getAllObjects(String firstPageUrl, IPageFetcher<P> pageFetcher)
			throws ServiceCallException, StorageException {
		List<T> result = new ArrayList<>();
		String url = firstPageUrl;
		while (url != null) {
			P page = pageFetcher.fetch(url);
			if (page == null) {
				break;
			}
			if (page.getValues() != null) {
				result.addAll(page.getValues());
			}
			url = page.getNext();
		}
		return result;
	}
}
