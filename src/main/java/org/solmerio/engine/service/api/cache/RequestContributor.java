package org.solmerio.engine.service.api.cache;

/**
 * ETag contributor named in {@link Cache#eTagContributors()}: the ETag of a
 * response depends on the requested path and query.
 */
public class RequestContributor {
	// marker class selecting the contribution
}
