package org.solmerio.engine.service.api.cache.etag.contributor;

import org.solmerio.engine.service.api.cache.Cache;

/**
 * ETag contributor named in {@link Cache#eTagContributors()}: the ETag of a
 * response depends on the analysis state of the project.
 */
public class AnalysisStateContributor {
	// marker class selecting the contribution
}
