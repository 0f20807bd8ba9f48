package org.solmerio.engine.architecture.scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

/**
 * An architecture: a tree of components under an unnamed root, the dependency policies between components, the
 * constraints, and the scope (patterns of the types or files the architecture covers).
 */
public class ArchitectureDefinition {

	/** The name of the architecture (its uniform path). */
	private final String name;

	/** Whether components map files (otherwise types). */
	private final boolean fileBased;

	/** Pattern of the types or files included in the scope. */
	private final String scopeIncludePattern;

	/** Pattern of the types or files excluded from the scope. */
	private final String scopeExcludePattern;

	/** The root of the component tree. */
	private final ComponentNode root;

	/** The dependency policies. */
	private final List<IPolicy> policies = new ArrayList<>();

	/** The constraints. */
	private final List<Constraint> constraints = new ArrayList<>();

	/** Whether and which findings are created for the architecture. */
	private final EFindingCreationType findingCreation;

	/** The types or files in scope that no component maps; filled by the assessment. */
	private final Set<String> orphans = new HashSet<>();

	/** The dependencies between components with their assessment; filled by the assessment. */
	private final List<AssessedDependency> assessedDependencies = new ArrayList<>();

	/** Constructor. */
	public ArchitectureDefinition(String name, boolean fileBased, String scopeIncludePattern,
			String scopeExcludePattern, EFindingCreationType findingCreation, ComponentNode root) {
		this.name = name;
		this.fileBased = fileBased;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.findingCreation = findingCreation;
		this.root = root;
	}

	/** Returns whether and which findings are created for the architecture. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Stores the result of an assessment, replacing an earlier one. */
	public void setAssessment(Set<String> orphans, List<AssessedDependency> assessedDependencies) {
		this.orphans.clear();
		this.orphans.addAll(orphans);
		this.assessedDependencies.clear();
		this.assessedDependencies.addAll(assessedDependencies);
	}

	/** Returns the types or files in scope that no component maps (empty before an assessment). */
	public Set<String> getOrphans() {
		return Collections.unmodifiableSet(orphans);
	}

	/** Returns the dependencies between components with their assessment (empty before an assessment). */
	public List<AssessedDependency> getAssessedDependencies() {
		return Collections.unmodifiableList(assessedDependencies);
	}

	/** Returns the name of the architecture. */
	public String getName() {
		return name;
	}

	/** Returns whether components map files (otherwise types). */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns the pattern of the types or files included in the scope. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the pattern of the types or files excluded from the scope. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns the root of the component tree. */
	public ComponentNode getRoot() {
		return root;
	}

	/** Adds a dependency policy. */
	public void addPolicy(IPolicy policy) {
		policies.add(policy);
	}

	/** Returns all dependency policies. */
	public List<IPolicy> getAllPolicies() {
		return Collections.unmodifiableList(policies);
	}

	/** Adds a constraint. */
	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	/** Returns the constraints. */
	public List<Constraint> getConstraints() {
		return Collections.unmodifiableList(constraints);
	}

	/** Returns all components below the root, parents before their children. */
	public List<ComponentNode> getAllComponents() {
		List<ComponentNode> components = new ArrayList<>();
		collectComponents(root, components);
		return components;
	}

	/** Adds the sub-components of the given component to the list, recursively. */
	private static void collectComponents(ComponentNode component, List<ComponentNode> components) {
		for (ComponentNode child : component.getChildren()) {
			components.add(child);
			collectComponents(child, components);
		}
	}

	/** Returns the component with the given name, or <code>null</code> if there is none. */
	public ComponentNode getComponentByName(String componentName) {
		for (ComponentNode component : getAllComponents()) {
			if (component.getName().equals(componentName)) {
				return component;
			}
		}
		return null;
	}

	/** A type dependency between code of two different components, assessed against the policies. */
	public static class AssessedDependency {

		/** The component holding the depending code. */
		private final ComponentNode sourceComponent;

		/** The component holding the code depended on. */
		private final ComponentNode targetComponent;

		/** The type dependency. */
		private final TypeDependency dependency;

		/** Whether the dependency violates the architecture. */
		private final boolean violation;

		/** Constructor. */
		public AssessedDependency(ComponentNode sourceComponent, ComponentNode targetComponent,
				TypeDependency dependency, boolean violation) {
			this.sourceComponent = sourceComponent;
			this.targetComponent = targetComponent;
			this.dependency = dependency;
			this.violation = violation;
		}

		/** Returns the component holding the depending code. */
		public ComponentNode getSourceComponent() {
			return sourceComponent;
		}

		/** Returns the component holding the code depended on. */
		public ComponentNode getTargetComponent() {
			return targetComponent;
		}

		/** Returns the type dependency. */
		public TypeDependency getDependency() {
			return dependency;
		}

		/** Returns whether the dependency violates the architecture. */
		public boolean isViolation() {
			return violation;
		}
	}
}
