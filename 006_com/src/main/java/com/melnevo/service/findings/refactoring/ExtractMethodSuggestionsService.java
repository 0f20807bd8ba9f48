package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for extract method refactoring suggestions */
@ASolmeRioService(scopes = ESolmeRioServiceScope.PROJECT, id = "extract-method-suggestion")
@ASolmeRioServiceDoc(description = "Returns extract method refactoring suggestions for a given finding.")
@ASolmeRioServiceMethodDoc(returnValue = "List<RefactoringSuggestion>", method = EHttpMethod.GET, description = "A sorted list (best-first) of refactoring " +
		"suggestions for the method"
		+ " with the given finding. Null if no suggestions are available.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ExtractMethodSuggestionsService.FINDING_ID_PARAMETER, methods = {EHttpMethod.GET},
				description =
						"Contains the finding id, from which the method can be determined such that refactoring suggestions "
								+
								"can be made.",
				required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
})
public class ExtractMethodSuggestionsService extends AnalysisAwareQueryBasedCachingService {

	// Input parameter
	/**
	 * Contains the finding id, from which the method can be determined such that
	 * refactoring suggestions can be made
	 */
	public static final String FINDING_ID_PARAMETER = "finding-id";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// security:checked read current project
		getPermissions().checkReadCurrentProject();

		// The target is cleaned and one trailing slash removed so it matches content index keys,
		// e.g. "src/A.java/" becomes "src/A.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// The same history option is used for both the findings index and the content index, so
		// the finding and the file are read at the same point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// obtain finding from findings index
		query.requireParameter(FINDING_ID_PARAMETER);
		String findingId = query.getStringParameter(FINDING_ID_PARAMETER);

		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// An unknown id yields no finding, for which null is returned below.
		TrackedFinding finding = findingsIndex.getValue(findingId);

		// obtain token element info of the requested file from the content index
		TokenElementIndex index = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());
		TokenElementInfo fileTokenElementInfo = index.getValue(uniformPath);
		if (finding == null || fileTokenElementInfo == null) {
			return serializeObjectToHttp(null, query);
		}

		try {
			Method method = this.obtainMethod(fileTokenElementInfo, finding);
			return serializeObjectToHttp(determineExtractMethodSuggestions(method, finding), query);
		} catch (SolmeRioException e) {
			getLogger().error(e.getMessage(), e);
			return serializeObjectToHttp(null, query);
		}
	}

	private RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
		// The line is -1 unless the finding is a nesting depth violation.
		ExtractMethodCandidatesDeterminer determiner = new ExtractMethodCandidatesDeterminer(method,
				determineLineNumberForNestingDepthFindings(finding), getLogger());
		List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();

		// Return about 10% of the method's length as candidates, but at least 3
		// (limited by the number of available candidates)
		int appropriateNumberOfCandidates = (int) (method.getLength() * 0.1);
		int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates, 3);
		int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());

		List<RefactoringSuggestion> suggestions = new ArrayList<>();
		// Candidates are taken in the order the determiner returns them, so the result is
		// best-first only if that list already is.
		for (int i = 0; i < numberOfCandidates; i++) {
			ExtractMethodCandidate candidate = candidates.get(i);
			suggestions.add(new RefactoringSuggestion(candidate));
		}

		int methodStartLine = method.getEntity().getStartLine();
		int methodEndLine = method.getEntity().getEndLine();
		return new RefactoringSuggestions(suggestions, methodStartLine,
				methodEndLine);
	}

	private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
		// The type id must match this exact string. Only this finding type passes a concrete start
		// line, and every other type signals no specific line with -1.
		if (finding.getTypeId().equals("Metric Violations/Nesting Depth")) {
			return TrackedFindingUtils.getStartLine(finding);
		}
		return -1;
	}

	/**
	 * Obtains the method from the given finding and the given token element
	 * information of the enclosing class.
	 *
	 * @param tokenElement  the token element containing the finding and thereby the
	 *                      method of interest
	 * @param finding       not null!
	 * @throws SolmeRioException if no control flow graphs can be obtained
	 */
	private Method obtainMethod(TokenElementInfo tokenElement, TrackedFinding finding) throws SolmeRioException {
		// This check fails before the finding is dereferenced for its line range.
		if (finding == null) {
			throw new IllegalArgumentException("Parameter finding must not be null!");
		}

		// obtain shallow entities from token element
		List<ShallowEntity> shallowEntities = tokenElement.getRawShallowEntities();

		// obtain class attributes
		int findingStartLine = TrackedFindingUtils.getStartLine(finding);
		int findingEndLine = TrackedFindingUtils.getEndLine(finding);
		List<ShallowEntity> classEntities = ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine,
				findingEndLine);

		// even if this particular method does not use any field variables, other
		// methods within the class may. Thus, include all fields.
		List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);

		// obtain method entity using CFGConstructor and ShallowEntityTraversalUtils
		List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);
		Collections.reverse(graphs); // method specific cfgs have to be in front of file specific cfg
		ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);
		// The first METHOD entity among the graph's entities is taken as the method to refactor.
		ShallowEntity methodEntity = ShallowEntityTraversalUtils
				.listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD).get(0);

		return new Method(methodEntity, globalVariables, methodCfg);
	}

	private List<ControlFlowGraph> getControlFlowGraphs(TokenElementInfo tokenElement,
			List<ShallowEntity> shallowEntities) throws SolmeRioException {
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(tokenElement.getLanguage(),
				tokenElement.getUniformPath(), shallowEntities, getLogger());

		// An empty result is turned into a SolmeRioException so that process answers with null
		// instead of indexing into an empty list.
		if (graphs.isEmpty()) {
			throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement "
					+ tokenElement.toString() + " and shallowEntities " + shallowEntities.toString());
		}
		return graphs;
	}

}
