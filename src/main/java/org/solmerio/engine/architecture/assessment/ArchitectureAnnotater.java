package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.ICodeMapping.ECodeMappingType;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.IPolicy.EPolicyType;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition.AssessedDependency;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Assesses an architecture against a scope (the types or files of the code with their dependencies): maps each
 * element to the most specific component whose code mappings match it, records the unmapped elements as orphans,
 * and assesses each dependency between elements of different components against the policies. The result is
 * stored in the architecture.
 */
public class ArchitectureAnnotater {

	/** The architecture to annotate. */
	private final ArchitectureDefinition architecture;

	/** The scope: for each type (or file), its dependencies with their locations. */
	private final Map<String, ListMap<String, ElementLocation>> scope;

	/** Constructor. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture,
			Map<String, ListMap<String, ElementLocation>> scope) {
		this.architecture = architecture;
		this.scope = scope;
	}

	/**
	 * Assesses the architecture, stores orphans and assessed dependencies in it, and returns the dependencies that
	 * violate the architecture.
	 *
	 * @throws SolmeRioException if a pattern of the architecture is no valid regular expression.
	 */
	public List<AssessedDependency> annotateArchitectureWithResult() throws SolmeRioException {
		Pattern include = compile(architecture.getScopeIncludePattern());
		Pattern exclude = compile(architecture.getScopeExcludePattern());
		Map<ComponentNode, List<Pattern[]>> mappings = compileMappings();

		Map<String, ComponentNode> componentByElement = new HashMap<>();
		Set<String> orphans = new HashSet<>();
		for (String element : scope.keySet()) {
			if ((include != null && !include.matcher(element).matches())
					|| (exclude != null && exclude.matcher(element).matches())) {
				continue;
			}
			ComponentNode component = findComponent(element, mappings);
			if (component == null) {
				orphans.add(element);
			} else {
				componentByElement.put(element, component);
			}
		}

		List<AssessedDependency> assessed = new ArrayList<>();
		List<AssessedDependency> violations = new ArrayList<>();
		for (Map.Entry<String, ComponentNode> entry : componentByElement.entrySet()) {
			for (String target : scope.get(entry.getKey()).getKeys()) {
				ComponentNode targetComponent = componentByElement.get(target);
				if (targetComponent == null || targetComponent == entry.getValue()) {
					continue;
				}
				TypeDependency dependency = new TypeDependency(entry.getKey(), target);
				AssessedDependency result = new AssessedDependency(entry.getValue(), targetComponent, dependency,
						isViolation(entry.getValue(), targetComponent, dependency));
				assessed.add(result);
				if (result.isViolation()) {
					violations.add(result);
				}
			}
		}
		architecture.setAssessment(orphans, assessed);
		return violations;
	}

	/**
	 * Returns whether the dependency violates the architecture: it does unless a policy between the components (or
	 * components above them) allows it and none denies it, or a policy tolerates it.
	 */
	private boolean isViolation(ComponentNode source, ComponentNode target, TypeDependency dependency) {
		boolean allowed = false;
		boolean denied = false;
		for (IPolicy policy : architecture.getAllPolicies()) {
			if (!source.isSelfOrDescendantOf(policy.getSource()) || !target.isSelfOrDescendantOf(policy.getTarget())) {
				continue;
			}
			if (policy.getToleratedDependencies().contains(dependency)) {
				return false;
			}
			if (policy.getType() == EPolicyType.DENY) {
				denied = true;
			} else {
				allowed = true;
			}
		}
		return denied || !allowed;
	}

	/** Returns the deepest component whose code mappings match the element, or <code>null</code>. */
	private static ComponentNode findComponent(String element, Map<ComponentNode, List<Pattern[]>> mappings) {
		ComponentNode best = null;
		int bestDepth = -1;
		for (Map.Entry<ComponentNode, List<Pattern[]>> entry : mappings.entrySet()) {
			boolean included = false;
			boolean excluded = false;
			for (Pattern[] mapping : entry.getValue()) {
				if (mapping[0] != null && mapping[0].matcher(element).matches()) {
					included = true;
				}
				if (mapping[1] != null && mapping[1].matcher(element).matches()) {
					excluded = true;
				}
			}
			int depth = depth(entry.getKey());
			if (included && !excluded && depth > bestDepth) {
				best = entry.getKey();
				bestDepth = depth;
			}
		}
		return best;
	}

	/** Returns the number of ancestors of the component. */
	private static int depth(ComponentNode component) {
		int depth = 0;
		for (ComponentNode node = component.getParent(); node != null; node = node.getParent()) {
			depth++;
		}
		return depth;
	}

	/** Compiles the code mappings of all components as (include, exclude) pattern pairs. */
	private Map<ComponentNode, List<Pattern[]>> compileMappings() throws SolmeRioException {
		Map<ComponentNode, List<Pattern[]>> mappings = new HashMap<>();
		for (ComponentNode component : architecture.getAllComponents()) {
			List<Pattern[]> patterns = new ArrayList<>();
			for (ICodeMapping mapping : component.getCodeMappings()) {
				Pattern pattern = compile(mapping.getRegex());
				if (mapping.getType() == ECodeMappingType.INCLUDE) {
					patterns.add(new Pattern[] { pattern, null });
				} else {
					patterns.add(new Pattern[] { null, pattern });
				}
			}
			mappings.put(component, patterns);
		}
		return mappings;
	}

	/** Compiles the regular expression, or returns <code>null</code> for an empty one. */
	private static Pattern compile(String regex) throws SolmeRioException {
		if (StringUtils.isEmpty(regex)) {
			return null;
		}
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression in architecture: " + regex, e);
		}
	}
}
