package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition.AssessedDependency;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.lib.commons.collections.Pair;

/** Converts an assessed {@link ArchitectureDefinition} to an {@link ArchitectureAssessmentInfo}. */
public class ArchitectureAssessmentInfoUtils {

	/** Key of the number of dependencies leaving a component in the component's dependency counts. */
	public static final String OUTGOING_DEPENDENCIES = "outgoing";

	/** Key of the number of violating dependencies leaving a component in the component's dependency counts. */
	public static final String OUTGOING_VIOLATIONS = "violations";

	/**
	 * Converts the architecture, with the result of its assessment (see
	 * {@link ArchitectureDefinition#getAssessedDependencies()}), to an assessment info. Each policy of the
	 * architecture and each pair of components with dependencies between them gives a policy info.
	 */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup) {
		Map<Pair<String, String>, List<TypeDependencyInfo>> dependenciesByComponents = new LinkedHashMap<>();
		for (IPolicy policy : architecture.getAllPolicies()) {
			dependenciesByComponents.put(new Pair<>(policy.getSource().getName(), policy.getTarget().getName()),
					new ArrayList<>());
		}
		Map<ComponentNode, Map<String, Integer>> countsByComponent = new HashMap<>();
		for (AssessedDependency assessed : architecture.getAssessedDependencies()) {
			dependenciesByComponents.computeIfAbsent(new Pair<>(assessed.getSourceComponent().getName(),
					assessed.getTargetComponent().getName()), key -> new ArrayList<>())
					.add(createTypeDependencyInfo(assessed.getDependency(), typeToFileLookup, assessed.isViolation()));
			Map<String, Integer> counts = countsByComponent.computeIfAbsent(assessed.getSourceComponent(),
					key -> new HashMap<>());
			counts.merge(OUTGOING_DEPENDENCIES, 1, Integer::sum);
			if (assessed.isViolation()) {
				counts.merge(OUTGOING_VIOLATIONS, 1, Integer::sum);
			}
		}
		List<DependencyPolicyInfo> policies = new ArrayList<>();
		for (Map.Entry<Pair<String, String>, List<TypeDependencyInfo>> entry : dependenciesByComponents.entrySet()) {
			policies.add(new DependencyPolicyInfo(entry.getKey().getFirst(), entry.getKey().getSecond(),
					entry.getValue()));
		}
		return new ArchitectureAssessmentInfo(convertComponent(architecture.getRoot(), countsByComponent), policies,
				!architecture.isFileBased(), architecture.getFindingCreation(), architecture.getOrphans());
	}

	/** Converts the component and its sub-components. */
	private static ArchitectureComponentInfo convertComponent(ComponentNode component,
			Map<ComponentNode, Map<String, Integer>> countsByComponent) {
		List<ArchitectureComponentInfo> subComponents = new ArrayList<>();
		for (ComponentNode child : component.getChildren()) {
			subComponents.add(convertComponent(child, countsByComponent));
		}
		return new ArchitectureComponentInfo(component.getName(), component.getPosition(), component.getDimension(),
				countsByComponent.getOrDefault(component, new HashMap<>()), component.getStereotype(),
				subComponents);
	}

	/** Creates the info of a type dependency that does not violate the architecture (e.g. a tolerated one). */
	public static TypeDependencyInfo createTypeDependencyInfo(TypeDependency dependency,
			ITypeToFileLookup typeToFileLookup) {
		return createTypeDependencyInfo(dependency, typeToFileLookup, false);
	}

	/** Creates the info of a type dependency, with the files of both types. */
	private static TypeDependencyInfo createTypeDependencyInfo(TypeDependency dependency,
			ITypeToFileLookup typeToFileLookup, boolean violation) {
		return new TypeDependencyInfo(dependency.getSource(), dependency.getTarget(),
				typeToFileLookup.getFiles(dependency.getSource()), typeToFileLookup.getFiles(dependency.getTarget()),
				violation);
	}
}
