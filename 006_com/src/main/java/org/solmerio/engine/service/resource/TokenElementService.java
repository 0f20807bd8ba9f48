/*
 * Serves the stored token content of one element, or of a path plus every index entry beneath it,
 * as an HTTP result. process cleans the requested path, opens the content index for the requested
 * point in history and looks up either the single entry or all entries under "path/". Each entry
 * found goes through completeElementInfo. That step can replace the text with pretty-printed code,
 * moving filter deletions onto the new offsets, and can wrap the entry with code links. Links come
 * from a static list of provider factories shared by every instance, and
 * registerCodeLinkProviderFactory can extend it. getPrettyPrintingAdjuster gives other callers the
 * same original-to-pretty offset mapping.
 */
package org.solmerio.engine.service.resource;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.prettyprint.PrettyPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.code_links.MethodDeclarationLinkProvider;
import org.solmerio.engine.service.resource.code_links.TypeDependencyLinkProvider;
import org.solmerio.engine.service.resource.code_links.VariableDefinitionLinkProvider;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service returning the content of elements, optionally formatted and/or pretty printed. */
@ASolmeRioService(id = "content", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the content for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "BasicTokenElementInfo or List<BasicTokenElementInfo>", description = "Returns the content for the element provided after the slash. For recursive "
		+ "queries, returns a list with all contents of elements found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TokenElementService.FORMATTED_PARAMETER_NAME, description = "If this is 'true', FormattedTokenElementInfo elements are returned. These are "
				+ "also TokenElementInfo instances but provide additional formatting information (syntax highlighting)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = TokenElementService.PRETTY_PARAMETER_NAME, description = "If this is 'true', the code is pretty printed before " + "delivery."),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query "
				+ "is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
				+ "be prefixed by the name of the branch, followed by a colon.") })
public class TokenElementService extends AnalysisAwareQueryBasedCachingService {

	/** Factories to create additional code-link providers */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>(
			Arrays.asList(MethodDeclarationLinkProvider::new, VariableDefinitionLinkProvider::new,
					TypeDependencyLinkProvider::new));

	/** Registers a factory for {@link ICodeLinkProvider}s for use in the service */
	public static void registerCodeLinkProviderFactory(IFactory<ICodeLinkProvider, NeverThrownRuntimeException> provider) {
		// The list is static, so a registered factory affects every later request on every service
		// instance. Duplicates are not checked, so registering the same factory twice makes it run
		// twice per element.
		CODE_LINK_PROVIDER_FACTORIES.add(provider);
	}

	/**
	 * GET parameter name for formatted flag. This defines the name of the parameter used to indicate that
	 * FormattedTokenElementInfo elements should be returned.
	 */
	public static final String FORMATTED_PARAMETER_NAME = "formatted";

	/** GET parameter name for pretty printing. */
	public static final String PRETTY_PARAMETER_NAME = "pretty";

	/**
	 * Defines a provider of code links for the {@link TokenElementService}. In essence, the providers just register special
	 * links for the given {@link FormattedTokenElementInfo} (occurrence links, definition links, ...).
	 */
	public interface ICodeLinkProvider {

		/** Register links for the given {@link FormattedTokenElementInfo} */
		void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger, SchemaAwareStorageSystem projectStorageSystem,
				HistoryAccessOption historyAccessOption) throws StorageException;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any path handling or storage access, so a caller
		// without read rights fails before the index is opened.
		getPermissions().checkReadCurrentProject();

		String target = UniformPathUtils.cleanPath(query.getTarget());
		// Stripping the trailing slash makes "src/a/" and "src/a" hit the same index key. It also
		// keeps the recursive prefix below from becoming "src/a//".
		target = StringUtils.stripSuffix(target, "/");

		boolean isRecursive = query.getBooleanParameter("recursive");

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		boolean formatted = query.getBooleanParameter(FORMATTED_PARAMETER_NAME);
		boolean pretty = query.getBooleanParameter(PRETTY_PARAMETER_NAME);

		// remove prefix for architecture artifacts
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(target)) {
			// Architecture artifact paths carry a prefix that is dropped here, so the content
			// index is queried with the plain element path.
			target = ArchitectureMetricsUtils.removeArchitecturePathPrefix(target);
		}

		TokenElementIndex index = ResourceServiceUtils.openContentIndex(target, historyAccessOption, getProjectStorageSystem());

		if (!isRecursive) {
			TokenElementInfo elementInfo = index.getValue(target);
			// A missing element is not reported to the client as an error: it is logged and a
			// serialized null is returned.
			if (elementInfo == null) {
				getLogger().error("Content not found for " + target + " (" + historyAccessOption + ")");
				return serializeObjectToHttp(null, query);
			}

			return serializeObjectToHttp(completeElementInfo(elementInfo, historyAccessOption, formatted, pretty), query);
		}

		List<BasicTokenElementInfo> result = new ArrayList<>();
		String prefix = target;
		// An empty target stands for the project root. The prefix then stays "" and matches every
		// entry, and no separate root entry is fetched.
		if (!target.isEmpty()) {
			// The appended slash restricts the match to real children. For target "src/a" the
			// prefix is "src/a/", so a sibling "src/ab" is not returned.
			prefix = target + "/";
			TokenElementInfo targetInfo = index.getValue(target);
			if (targetInfo != null) {
				result.add(completeElementInfo(targetInfo, historyAccessOption, formatted, pretty));
			}
		}
		// The target itself and every entry below it are returned, in the order the index yields
		// them.
		for (TokenElementInfo info : index.getEntriesStartingWith(prefix).extractSecondList()) {
			result.add(completeElementInfo(info, historyAccessOption, formatted, pretty));
		}
		return serializeObjectToHttp(result, query);
	}

	/** Adjusts a {@link TokenElementInfo} based on the request parameters, i.e., formatting and/or pretty printing. */
	private BasicTokenElementInfo completeElementInfo(TokenElementInfo elementInfo, HistoryAccessOption historyAccessOption,
			boolean formatted, boolean pretty) throws ServiceException {
		// Pretty printing runs before formatting, so any code links are computed on the
		// pretty-printed text and its offsets, not the stored text.
		if (pretty) {
			try {
				String prettyCode = PrettyPrinter.format(elementInfo.getText(), elementInfo.getLanguage());
				// Line breaks in the printer output are normalized to "\n" before the new info is
				// built, so the returned text uses a single line-break style.
				prettyCode = StringUtils.replaceLineBreaks(prettyCode, "\n");
				// The filter deletions of the stored text refer to original offsets, so they are
				// remapped onto the pretty code before the replacement info is created.
				elementInfo = TokenElementInfo.createWithLocalPreprocessing(elementInfo.getUniformPath(),
						elementInfo.getLanguage(), prettyCode,
						adjustDeletions(elementInfo.getFilterDeletions(), elementInfo.getText(), prettyCode),
						Collections.emptyList());
			} catch (ShallowParserException e) {
				// A parser failure aborts the whole request, including a recursive one where other
				// elements might have succeeded.
				throw new InternalServiceException("Formatting failed: " + e.getMessage(), e);
			}
		}
		if (formatted) {
			return createFormattedElementInfo(elementInfo, historyAccessOption, getProjectStorageSystem(), getLogger());
		}
		return elementInfo;
	}

	/**
	 * Creates a FormattedTokenElementInfo instance for the given TokenElementInfo. Delegates the actual code link generation to
	 * the registered code link provider implementations.
	 */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorage, ILogger logger) {

		FormattedTokenElementInfo formattedElement = new FormattedTokenElementInfo(elementInfo);

		// for files we cannot parse, we only return syntax highlighting
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			// The returned element carries only what the FormattedTokenElementInfo constructor
			// provides; no provider is consulted.
			return formattedElement;
		}

		// Factories run in list order, and each call creates a fresh provider, so providers hold
		// no state between elements.
		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				factory.create().registerLinks(formattedElement, logger, projectStorage, historyAccessOption);
			} catch (Exception e) {
				// One failing provider is only logged, and the remaining providers still run.
				// Links registered before the failure stay on the element.
				logger.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
			}
		}

		return formattedElement;
	}

	/**
	 * Adjusts deletions based on the given original content and pretty printed content. Deletions that cannot be mapped to a
	 * non-empty region of the pretty printed content are dropped.
	 */
	private static List<Deletion> adjustDeletions(List<Deletion> filterDeletions, String originalCode, String prettyCode) {
		// An empty list is returned as is, which avoids building a LocationAdjuster when there is
		// nothing to map.
		if (filterDeletions.isEmpty()) {
			return filterDeletions;
		}

		LocationAdjuster adjuster = new LocationAdjuster(originalCode, prettyCode);
		List<Deletion> adjustedDeletions = new ArrayList<>();
		for (Deletion deletion : filterDeletions) {
			// The deletion end is passed as end minus one and the mapped end is read back plus
			// one. The deletion end is thus treated as exclusive and the region end as inclusive.
			// For example, a deletion from 10 to 15 is queried as 10..14; if that maps to 12..16,
			// the result is a deletion from 12 to 17.
			Region mappedRegion = adjuster.getAdjustedRegion(deletion.getStartOffset(), deletion.getEndOffset() - 1);
			// Deletions whose region cannot be mapped, or whose mapped region is empty, are
			// dropped. The result can therefore be shorter than the input, while the gap flag is
			// kept for those that remain.
			if (mappedRegion != null && !mappedRegion.isEmpty()) {
				adjustedDeletions.add(new Deletion(mappedRegion.getStart(), mappedRegion.getEnd() + 1, deletion.isGap()));
			}
		}
		return adjustedDeletions;
	}

	/**
	 * Returns an adjuster between the original code and the pretty-printed code. This is useful internally when dealing with
	 * findings.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, ServiceNotFoundException, InternalServiceException {
		// The index is opened through IndexUtils with the given history option, not through the
		// path-based helper used by process.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);

		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		TokenElementInfo elementInfo = index.getValue(uniformPath);
		if (elementInfo == null) {
			// Unlike process, which answers a missing element with null, this method throws. That
			// gives callers a not-found error for directories or elements without code.
			throw new ServiceNotFoundException("Element " + uniformPath + " has no code or is a directory!");
		}

		String originalCode = elementInfo.getText();
		String prettyCode;
		try {
			prettyCode = PrettyPrinter.format(originalCode, elementInfo.getLanguage());
		} catch (ShallowParserException e) {
			throw new InternalServiceException("Could not run pretty printer: " + e.getMessage(), e);
		}

		// The pretty code is used here without the line-break normalization applied in
		// completeElementInfo, so the adjuster's offsets refer to the printer's raw output.
		return new LocationAdjuster(originalCode, prettyCode);
	}

}
