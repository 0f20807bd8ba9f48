/*
 * Serves the architecture assessment of a project, either as one assessment for the architecture
 * path in the query target or, with the list parameter, as an overview of every stored or pending
 * architecture. Stored assessments come from the architecture assessment index and are enriched in
 * place with scope patterns, constraints, component details, tolerated dependencies and violation
 * finding ids taken from the parsed architecture file. The overview joins the stored assessments
 * with the newest upload state per path to label each architecture as added, modified, deleted or
 * unchanged. Index reads use the history option derived from the query, except the upload state
 * index, which is opened without one and filtered by the query's branch.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureConstraintInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the architecture assessment information. */
@ASolmeRioServiceDoc(description = "Returns the architecture assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArchitectureAssessmentInfo", description = "Returns the architecture assessment with the identifier provided after the slash. Use the list parameter to show available assessments. Returns an empty assessment if an unknown identifier is given.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureAssessmentService.LIST_PARAMETER, description = "If set to true, all architectures in analyzed and in pending commits are returned including tags on the state of their analyis (added, modified, deleted). Result is JSON encoded"),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
@ASolmeRioService(id = "arch-assessment", scopes = { ESolmeRioServiceScope.PROJECT })
public class ArchitectureAssessmentService extends SolmeRioServiceBase {

	/**
	 * The query parameter used for checking whether the service should simply
	 * return the list of architectures.
	 */
	protected static final String LIST_PARAMETER = "list";

	/** Default return value. */
	public static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0),
					new HashMap<>(), EStereotype.NONE,
					new ArrayList<>()),
			new ArrayList<>(), true,
			EFindingCreationType.VIOLATIONS_ORPHANS, Collections.emptySet());

	/** Type id of architecture violation findings. */
	private static final String ARCHITECTURE_VIOLATION_FINDING_TYPEID = "Architecture Conformance/Architecture violation";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read check runs before any index is touched, so even the empty-result path requires
		// read permission on the project.
		getPermissions().checkReadCurrentProject();

		// Without the assessment index no architecture has been analysed, so both modes answer
		// with an empty result instead of failing.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(query);
		}

		// Both indexes are opened at the same history option, so type-to-file lookups match the
		// assessment state of the requested branch and time.
		HistoryAccessOption historyOption = determineHistoryOption(query);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class, historyOption);

		// With the list flag the target path is ignored and an overview of all known architectures
		// is returned.
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(getArchitectureInfos(architectureAssessmentIndex, historyOption, typeIndex), query);
		}

		// A trailing slash is removed after cleaning, so "x/" and "x" look up the same index key.
		String uniformPath = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// An unknown path yields the shared EMPTY_ASSESSMENT rather than null, so the response is
		// always an assessment object.
		ArchitectureAssessmentInfo info = getAssessmentInfo(determineHistoryOption(query), uniformPath, architectureAssessmentIndex,
				typeIndex.getTypeFileLookupMap(), getLogger());

		return serializeObjectToHttp(info, query);
	}

	// Mirrors the two response shapes of process, an empty array when listing and the empty
	// assessment otherwise, so clients get the same types whether or not the index exists.
	private HttpResult createEmptyAssessment(HttpQuery query) {
		// In case there is no index, then there are no assessments available
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(new ArchitectureAssessmentInfo[0], query);
		} else {
			return serializeObjectToHttp(ArchitectureAssessmentService.EMPTY_ASSESSMENT, query);
		}
	}

	private List<ArchitectureOverviewInfo> getArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex, HistoryAccessOption historyOption,
			TypeIndex typeIndex) throws StorageException, InternalServiceException {
		// Every key in the assessment index counts as an existing, already analysed architecture.
		return computeArchitectureInfos(architectureAssessmentIndex, new HashSet<>(architectureAssessmentIndex.getAllKeys()), historyOption, typeIndex, getLogger());
	}

	// Reduces the upload analysis state of the query's branch to one upload type per architecture
	// path, keeping the entry of the newest commit.
	private Map<String, EArchitectureUploadType> getUploadsInProgress(HistoryAccessOption historyOption) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex.getAllEntriesForBranch(historyOption.getBranchName());
		Map<String, CommitDescriptor> newestCommitByPath = new HashMap<>();
		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();
		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			// Each state key holds a path together with a commit; splitting it yields both, so
			// entries can be grouped per path and compared by time.
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());
			if (newestCommitByPath.containsKey(key.getFirst())) {
				// An entry replaces a known one only if its timestamp is strictly greater, and on
				// equal timestamps the first entry seen wins; for example ADD at 5 then DELETE at
				// 9 leaves DELETE, and DELETE at 9 then ADD at 5 also leaves DELETE.
				if (newestCommitByPath.get(key.getFirst()).getTimestamp() >= key.getSecond().getTimestamp()) {
					continue;
				}
			}
			// Both maps are updated together, so the kept upload type always belongs to the commit
			// recorded for that path.
			newestCommitByPath.put(key.getFirst(), key.getSecond());
			returnMap.put(key.getFirst(), entry.getSecond());
		}
		return returnMap;
	}

	private List<ArchitectureOverviewInfo> computeArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex, Set<String> existingArchitectures,
			HistoryAccessOption historyOption, TypeIndex typeIndex, ILogger logger) throws StorageException, InternalServiceException {
		// The upload state is computed once and shared by the change-type calculation and the path
		// union below.
		Map<String, EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(historyOption);
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(existingArchitectures, uploadsInProgress);
		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		ListMap<String, String> typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		// The union also covers paths that exist only as uploads, such as a newly added file not
		// yet analysed, which then gets the empty assessment and zero counts.
		for (String uniformPath : CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet())) {
			// Paths that received no entry in the pending map give null here.
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(uniformPath);
			ArchitectureAssessmentInfo assessment = getAssessmentInfo(historyOption, uniformPath, architectureAssessmentIndex, typeFileLookupMap,
					logger);
			architectureInfos.add(createArchitectureInfo(uniformPath, changeType, assessment, historyOption));
		}
		return architectureInfos;
	}

	// Builds one overview row; counts and finding creation fall back to zero and NONE when the
	// assessment is null.
	private ArchitectureOverviewInfo createArchitectureInfo(String uniformPath, EArchitecturePendingChangeType changeType, ArchitectureAssessmentInfo assessment,
			HistoryAccessOption historyOption) throws StorageException {
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.violationCount();
			findingCreation = assessment.getFindingCreation();
		}
		// Whether the architecture file exists in the repository state
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);
		// A path counts as present in the repository when the basic token element index has an
		// entry for it; this index is opened again for every row.
		boolean repositoryArchitecture = basicTokenElementIndex.getValue(uniformPath) != null;
		// A pending deletion clears the repository flag even while the file is still present, so a
		// deleted architecture is never reported as in the repository.
		return new ArchitectureOverviewInfo(uniformPath, changeType,
				changeType != EArchitecturePendingChangeType.DELETE && repositoryArchitecture, violations, orphans, findingCreation);
	}

	/** Create a map of uniform path to change type of all pending or existing architectures*/
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(Set<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {
		// Upload types other than ADD and DELETE are not collected, so such a path is labelled
		// only if it already exists, and then as NONE.
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();
		Set<String> addedPaths = new HashSet<>(
				CollectionUtils.filterAndMap(uploads.entrySet(), entry -> entry.getValue() == EArchitectureUploadType.ADD, Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(
				CollectionUtils.filterAndMap(uploads.entrySet(), entry -> entry.getValue() == EArchitectureUploadType.DELETE, Map.Entry::getKey));
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}
		// An ADD upload for a path that already has an assessment is a modification, and only
		// uploads for unknown paths stay additions; for example existing {a,b,c} with uploads
		// {a:ADD, d:ADD, c:DELETE} gives a MODIFY, d ADD, c DELETE and b NONE.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// Removing the modified paths keeps ADD and MODIFY disjoint, so no path is labelled twice.
		addedPaths.removeAll(modifiedPaths);
		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}
		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}
		// Works on a copy, so the caller's set of existing architectures is not changed by the
		// removals.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}
		return pendingChangeTypes;
	}

	/** Get the ArchitectureAssessmentInfo of a specific architecture definition as stored in the architecture assessment index*/
	private ArchitectureAssessmentInfo getAssessmentInfo(HistoryAccessOption historyOption, String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex, ListMap<String, String> typeFileLookupMap, ILogger logger)
			throws StorageException, InternalServiceException {
		// Without a stored assessment the shared empty instance is returned before any enrichment,
		// so it is never modified here.
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		// The stored assessment is enriched only if the architecture file can be read and parsed
		// from the content index; otherwise it is returned as stored.
		ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, historyOption);
		if (architecture != null) {
			// Both calls change the object read from the index in place, adding definition details
			// and then violation finding ids.
			addInformationToAssessment(architectureAssessment, architecture, ITypeToFileLookup.create(architecture, typeFileLookupMap));
			addFindingInformationToAssessment(architectureAssessment, getProjectStorageSystem(), historyOption, architecture, logger);
		}
		return architectureAssessment;
	}

	/** Get architecture definition from {@link TokenElementInfo}*/
	public ArchitectureDefinition getArchitectureDefinition(String uniformPath, HistoryAccessOption historyOption) throws StorageException, InternalServiceException {
		// The file text comes from the content token element index at the requested history point;
		// a missing entry yields null, which callers treat as having no definition.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		TokenElementInfo element = contentIndex.getValue(uniformPath);
		if (element == null) {
			return null;
		}
		try {
			// Parse failures surface as InternalServiceException, so a broken architecture file
			// fails the whole request rather than being skipped.
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(element.getUniformPath(), element.getText(), getLogger());
			return parser.parse();
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Add scope patterns, constraints, component details and tolerated dependencies from the architecture definition to the assessment info*/
	public static void addInformationToAssessment(ArchitectureAssessmentInfo info, ArchitectureDefinition architecture, ITypeToFileLookup typeToFileLookup) {
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());
		addConstraintsToArchitecture(info, architecture);
		// Only the root's subcomponents are enriched, recursively; the root itself gets no code
		// mappings or comment.
		for (ArchitectureComponentInfo componentInfo : info.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}
		// Each policy receives the tolerated dependencies of the matching definition policy, with
		// types resolved to files through the lookup.
		for (DependencyPolicyInfo policyInfo : info.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, typeToFileLookup);
		}
	}

	/** Add findings to architecture assessment info */
	public static void addFindingInformationToAssessment(ArchitectureAssessmentInfo info, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, ArchitectureDefinition architecture, ILogger logger) throws StorageException {
		//Map of (from,to) to findings
		ListMap<Pair<String, String>, String> findingIdsByDependency = getViolationFindingsForArchitecture(projectStorageSystem, historyAccessOption, architecture, logger);
		// Each dependency is matched by its (from, to) pair against the (source, target) pairs of
		// violation findings.
		for (DependencyPolicyInfo policyInfo : info.getPolicies()) {
			for (TypeDependencyInfo dependency : policyInfo.getDependencies()) {
				List<String> ids = findingIdsByDependency.getCollection(new Pair<String, String>(dependency.getFrom(), dependency.getTo()));
				if (ids != null) {
					// More than one finding for a dependency is logged as an error, and only the
					// first id is attached.
					if (ids.size() != 1) {
						logger.error("Found " + ids.size() + " findings for violation of dependency " + dependency
								+ ". Expected exactly one.");
					}
					policyInfo.addFindingIdToDependency(dependency, ids.get(0));
				}
			}
		}
	}

	/** Find all (from,to) architecture violations for this architecture in findings indices and store them by their dependency */
	public static ListMap<Pair<String, String>, String> getViolationFindingsForArchitecture(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, ArchitectureDefinition architecture, ILogger logger) throws StorageException {
		// Findings of all paths are loaded and flattened into one list, then narrowed down in
		// memory.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(projectStorageSystem, historyAccessOption, "", logger);
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		String architectureUniformPath = architecture.getName();
		// Only findings of the violation type whose index partition equals the architecture's name
		// are kept.
		findings = CollectionUtils.filter(findings, finding -> finding.getTypeId().equals(ARCHITECTURE_VIOLATION_FINDING_TYPEID) && finding.getFindingIndexPartition().equals(architectureUniformPath));
		ListMap<Pair<String, String>, String> architectureFindingsMap = new ListMap<>();
		for (TrackedFinding finding : findings) {
			// Findings lacking either property are skipped; values are turned into strings with
			// String.valueOf so they compare with a dependency's from and to.
			Object target = finding.getProperties().get("architecture-dependency-violation-target");
			Object source = finding.getProperties().get("architecture-dependency-violation-source");
			if (target != null && source != null) {
				// The key order is (source, target), matching the (from, to) lookup in
				// addFindingInformationToAssessment.
				architectureFindingsMap.add(new Pair<>(String.valueOf(source),
						String.valueOf(target)), finding.getId());
			}
		}
		return architectureFindingsMap;
	}

	/** Retrieve the constraints from the architecture definition and add it to the assessment info */
	public static void addConstraintsToArchitecture(ArchitectureAssessmentInfo info, ArchitectureDefinition architecture) {
		// One constraint info per definition constraint, in definition order, carrying only the
		// source and target patterns.
		for (Constraint constraint : architecture.getConstraints()) {
			info.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(), constraint.getTargetPattern()));
		}
	}

	/** Add tolerated dependencies to this policy*/
	private static void addInformationToPolicy(ArchitectureDefinition architecture, DependencyPolicyInfo policyInfo, ITypeToFileLookup typeToFileLookup) {
		// Every definition policy is checked for each policy info, and tolerated dependencies are
		// taken only where both target and source component names match.
		for (IPolicy policy : architecture.getAllPolicies()) {
			if (policy.getTarget().getName().equals(policyInfo.getTo())) {
				if (policy.getSource().getName().equals(policyInfo.getFrom())) {
					for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
						policyInfo.addToleratedDependency(ArchitectureAssessmentInfoUtils.createTypeDependencyInfo(typeDependency, typeToFileLookup));
					}
				}
			}
		}
	}

	/** Retrieve code mappings, comments and sub components and add them to the assessment info */
	private static void addInformationToComponent(ArchitectureDefinition architecture, ArchitectureComponentInfo componentInfo) {
		// Component infos are matched to definition nodes by name; code mappings and description
		// are copied, then subcomponents are handled the same way to any depth.
		ComponentNode component = architecture.getComponentByName(componentInfo.name);
		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());
		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/** Convert a list of {@link ICodeMapping} to a list of pairs of (type, expression)*/
	public static List<String[]> convertCodeMappings(List<ICodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (ICodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array of its type's string form and its regex, in
			// input order, so an empty input gives an empty list.
			String[] mappingString = { mapping.getType().toString(), mapping.getRegex() };
			stringCodeMappings.add(mappingString);
		}
		return stringCodeMappings;
	}
}
