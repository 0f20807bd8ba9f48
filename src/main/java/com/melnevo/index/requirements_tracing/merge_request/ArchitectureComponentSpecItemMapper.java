package com.melnevo.index.requirements_tracing.merge_request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;

/**
 * Finds the spec items that a merge request maps to architecture components or unmaps from them: the spec item
 * mappings of the architectures at the source branch head are compared with those at the merge base.
 */
public class ArchitectureComponentSpecItemMapper {

	/** The option that reads the source branch head. */
	private final HistoryAccessOption sourceHeadOption;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The merge base of the merge request. */
	private final MergeBaseInfo mergeBaseInfo;

	/** Constructor. */
	public ArchitectureComponentSpecItemMapper(HistoryAccessOption sourceHeadOption,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			MergeBaseInfo mergeBaseInfo) {
		this.sourceHeadOption = sourceHeadOption;
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/**
	 * Returns, per component, the spec items its mapping holds only at the source head (ADDED) or only at the merge
	 * base (REMOVED).
	 */
	public List<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta() throws StorageException {
		Map<String, List<String>> idsAtSourceHead = evaluateArchitectures(sourceHeadOption);
		Map<String, List<String>> idsAtMergeBase = evaluateArchitectures(HistoryAccessOption
				.readTimestamp(mergeBaseInfo.mergeBase.getBranchName(), mergeBaseInfo.mergeBase.getTimestamp()));
		Set<String> components = new HashSet<>(idsAtSourceHead.keySet());
		components.addAll(idsAtMergeBase.keySet());
		List<ArchitectureComponentSpecItemDelta> deltas = new ArrayList<>();
		for (String component : components) {
			List<String> headIds = idsAtSourceHead.getOrDefault(component, Collections.emptyList());
			List<String> baseIds = idsAtMergeBase.getOrDefault(component, Collections.emptyList());
			headIds.stream().filter(id -> !baseIds.contains(id)).forEach(id -> deltas
					.add(new ArchitectureComponentSpecItemDelta(component, id, ESpecItemCodeReferenceChangeType.ADDED)));
			baseIds.stream().filter(id -> !headIds.contains(id)).forEach(id -> deltas.add(
					new ArchitectureComponentSpecItemDelta(component, id, ESpecItemCodeReferenceChangeType.REMOVED)));
		}
		return deltas;
	}

	/**
	 * Parses the architectures of the project at the given version and evaluates their spec item mappings (without a
	 * current user). Returns the spec item ids by component name.
	 */
	private Map<String, List<String>> evaluateArchitectures(HistoryAccessOption option) throws StorageException {
		SpecItemMappingToIdsEvaluator evaluator = new SpecItemMappingToIdsEvaluator(
				projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null), globalStorageSystem,
				projectStorageSystem, null);
		TokenElementIndex contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, option);
		for (String architecturePath : projectStorageSystem.openProjectIndex(ArchitectureAssessmentIndex.class, option)
				.getAllKeys()) {
			TokenElementInfo element = contentIndex.getValue(architecturePath);
			if (element == null) {
				continue;
			}
			try {
				ArchitectureDefinition architecture = new ArchitectureDefinitionParser(architecturePath,
						element.getText(), new NoOpLogger()).parse();
				evaluator.evaluate(architecture);
			} catch (SolmeRioException e) {
				throw new StorageException("Architecture " + architecturePath + " cannot be parsed", e);
			}
		}
		return evaluator.getComponentToSpecItemIds();
	}
}
