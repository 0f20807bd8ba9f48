package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Returns the results of the copyright license analysis as a treemap.
 */
@ASolmeRioService(id = "copyright-license-treemap", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		// Declared required, but loadTreemapParameters falls back to an empty set when the
		// parameter is absent.
		@ASolmeRioServiceParameterDoc(name = "customer-license", methods = EHttpMethod.GET, description =
				"The list of customer licenses that should be compared against. Comparison is case sensitive. Licenses are separated by commas.",
				required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving "
				+ "the time (in milliseconds since 1970) for which the data should be provided. This can optionally "
				+ "be prefixed by the name of the branch, followed by a colon.")})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description =
		"Service to retrieve a treemap showing results from copyright license analysis.",
		returnValue = "TreeMapNode|String")
public class LicenseTreeMapService extends AnalysisAwareQueryBasedCachingService {

	/**
	 * The customer licenses
	 */
	private Set<String> customerLicenses;

	/**
	 * Builder for the TreeMap structure
	 */
	private LicenseTreeMapBuilder licenseTreeMapBuilder;

	/**
	 * The treemap options
	 */
	private TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs first, so no index is opened for a caller without read access
		// to the project.
		getPermissions().checkReadCurrentProject();
		// The trailing slash is stripped, so the targets "src/" and "src" yield the same path for
		// the metric index, the schema and the builder.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// Assigns customerLicenses and treemapRequestOptions, which the builder constructor
		// arguments below read, so this must run before the builder is created.
		loadTreemapParameters(query);
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);

		// The metric directory index is opened at the requested history point, while the schema
		// lookup takes no history option.
		licenseTreeMapBuilder = new LicenseTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, customerLicenses, licenseIndex);
		try {
			FilteredTreeMapWrapper result = licenseTreeMapBuilder.getWrapper(uniformPath);
			// The layout is applied to the treemap held by the wrapper, and that same wrapper is
			// serialized next, so the layout has to finish first.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return serializeObjectToHttp(result, query);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

	/**
	 * Load the parameters for the treemap service
	 */
	private void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The schema is looked up from the raw query target here, not from the cleaned,
		// slash-stripped path that process uses.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());
		List<String> customerLicensesList = query
				.getStringListParameter("customer-license");
		customerLicenses = new HashSet<>();
		// A missing parameter leaves the empty set, so the comparison runs against no customer
		// licenses at all.
		if (customerLicensesList != null) {
			customerLicenses = new HashSet<>(customerLicensesList);
		}
		// An empty string is removed from the set so that it is never treated as a license name.
		customerLicenses.remove("");
		treemapRequestOptions = TreeMapRequestOptions
				.createTreemapRequestOptions(query, schema,
						false);
	}
}
