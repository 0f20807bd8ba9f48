package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.resource.TokenElementIndex;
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
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Service to retrieve a treemap colored according to the search results. */
@ASolmeRioService(id = "code-search-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		// The token-classes description states a comma-separated list. Unknown class names in it
		// are ignored later rather than rejected.
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.SEARCH_TERM, methods = EHttpMethod.GET, description = "The search term as a regular expression.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.TOKEN_CLASSES, methods = EHttpMethod.GET, description = "Comma-separated"
				+ " list of token classes included in the search", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.COLOR_GRADATION, methods = EHttpMethod.GET, description = "Boolean that "
				+ "specifies whether color gradation is activated or not. If the parameter is missing, color gradation is "
				+ "deactivated."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving "
				+ "the time (in milliseconds since 1970) for which the data should be provided. This can optionally be "
				+ "prefixed by the name of the branch, followed by a colon.") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing code search "
		+ "results.", returnValue = "TreeMapNode|String")
public class CodeSearchTreeMapService extends AnalysisAwareQueryBasedCachingService {

	/** Parameter name for the search term. */
	public static final String SEARCH_TERM = "search-term";

	/** Parameter name for the token classes. */
	public static final String TOKEN_CLASSES = "token-classes";

	/** Parameter name for a boolean param for color gradation. */
	public static final String COLOR_GRADATION = "color-gradation";

	/** The search pattern */
	private Pattern searchPattern;

	/** The token classes */
	private Set<ETokenType.ETokenClass> tokenClasses;

	/** Boolean that specifies whether the color gradation is activated or not. */
	private boolean isColorGradationActive;

	/** The treemap builder for code search. */
	private CodeSearchTreeMapBuilder codeSearchTreeMapBuilder;

	/** Treemap request options. */
	private TreeMapRequestOptions treemapRequestOptions;

	/**
	 * Gets the {@link TreeMapRequestOptions} and the search parameters by parsing the query.
	 *
	 * @throws BadRequestException   thrown when the treemap request options are invalid or the search term is not a
	 *                               valid regular expression.
	 * @throws StorageException      thrown when the metric directory schema cannot be read.
	 * @throws InternalServiceException thrown when the treemap request options cannot be created.
	 */
	private void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {

		// The schema is resolved from the raw query target, while process later uses a cleaned
		// path without a trailing slash.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		// Get the search pattern parameter.
		// Use empty string as default -> match all.
		try {
			// Although the documentation marks the term as required, a missing term falls back to
			// the empty pattern. The empty pattern matches everywhere, so every file counts as a
			// hit.
			searchPattern = Pattern.compile(query.getStringParameter(SEARCH_TERM, ""));
		} catch (PatternSyntaxException e) {
			// An invalid regular expression is reported as a bad request instead of an internal
			// error, keeping the cause.
			throw new BadRequestException("Invalid Regex for Search Term", e);
		}

		// Get the token classes parameter
		// and convert it into a set of ETokenClass
		tokenClasses = convertToTokenClassSet(query.getStringListParameter(TOKEN_CLASSES));

		// Check whether the color gradation is activated
		isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);
	}

	/**
	 * Converts a list of strings (containing the string representations for token classes e.g. KEYWORD) into a set of
	 * {@link ETokenType.ETokenClass}. Ignores invalid entries in tokenClassStrings.
	 */
	private static Set<ETokenType.ETokenClass> convertToTokenClassSet(List<String> tokenClassStrings) {
		// A set is used so that repeated class names, such as "KEYWORD,keyword", collapse into one
		// entry.
		Set<ETokenType.ETokenClass> result = new HashSet<>();
		for (String tokenClassString : tokenClassStrings) {
			// The lookup ignores case, and unknown names yield null. Those entries are skipped, so
			// a list of only unknown names gives an empty set without any error.
			ETokenType.ETokenClass tokenClass = EnumUtils.valueOfIgnoreCase(ETokenType.ETokenClass.class,
					tokenClassString);
			if (tokenClass != null) {
				result.add(tokenClass);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Get permissions
		getPermissions().checkReadCurrentProject();

		// A trailing slash is stripped, so "src/main/" and "src/main" address the same node.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// The token index and the metric index below are opened with the same history option, so
		// search hits and metrics come from the same point in time.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		// This call must come before the builder is created, because it fills the fields that the
		// builder's arguments are read from.
		loadTreemapParameters(query);

		// Use the parameters to create a CodeSearchTreemapBuilder.
		codeSearchTreeMapBuilder = new CodeSearchTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
						getProjectStorageSystem(), historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
						getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor,
				searchPattern,
				tokenIndex,
				tokenClasses,
				isColorGradationActive);

		try {
			FilteredTreeMapWrapper result = codeSearchTreeMapBuilder.getWrapper(uniformPath);
			// Layout uses the dimensions from the query and runs only after the tree has been
			// built.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return serializeObjectToHttp(result, query);
		} catch (TreeMapBuilderException e) {
			// Builder failures are reported as internal errors, not as bad requests.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}
}
