package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The assessment of an architecture: its component tree, the dependency policies between components with the
 * type dependencies assessed against them, the constraints and the orphans (types or files that no component
 * maps).
 */
public class ArchitectureAssessmentInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The root component. */
	@JsonProperty("root")
	private final ArchitectureComponentInfo root;

	/** The dependency policies. */
	@JsonProperty("policies")
	private final List<DependencyPolicyInfo> policies;

	/** Whether the architecture maps types (otherwise files) to components. */
	@JsonProperty("typeBased")
	private final boolean typeBased;

	/** Whether and which findings are created for the architecture. */
	@JsonProperty("findingCreation")
	private final EFindingCreationType findingCreation;

	/** The orphans, i.e. types or files in scope that no component maps. */
	@JsonProperty("orphans")
	private final Set<String> orphans;

	/** The constraints of the architecture. */
	@JsonProperty("constraints")
	private final List<ArchitectureConstraintInfo> constraints = new ArrayList<>();

	/** Pattern of the types or files included in the architecture's scope. */
	@JsonProperty("includeScopePattern")
	private String includeScopePattern;

	/** Pattern of the types or files excluded from the architecture's scope. */
	@JsonProperty("excludeScopePattern")
	private String excludeScopePattern;

	/** Constructor. */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo root, List<DependencyPolicyInfo> policies,
			boolean typeBased, EFindingCreationType findingCreation, Set<String> orphans) {
		this.root = root;
		this.policies = new ArrayList<>(policies);
		this.typeBased = typeBased;
		this.findingCreation = findingCreation;
		this.orphans = new HashSet<>(orphans);
	}

	/** Returns the root component. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Returns the dependency policies. */
	public List<DependencyPolicyInfo> getPolicies() {
		return policies;
	}

	/** Returns whether the architecture maps types (otherwise files) to components. */
	public boolean isTypeBased() {
		return typeBased;
	}

	/** Returns whether and which findings are created for the architecture. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the number of orphans. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns the number of type dependencies that violate their policy. */
	public int violationCount() {
		int count = 0;
		for (DependencyPolicyInfo policy : policies) {
			for (TypeDependencyInfo dependency : policy.getDependencies()) {
				if (dependency.isViolation()) {
					count++;
				}
			}
		}
		return count;
	}

	/** Adds a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/** Sets the pattern of the types or files included in the scope. */
	public void setIncludeScopePattern(String includeScopePattern) {
		this.includeScopePattern = includeScopePattern;
	}

	/** Sets the pattern of the types or files excluded from the scope. */
	public void setExcludeScopePattern(String excludeScopePattern) {
		this.excludeScopePattern = excludeScopePattern;
	}

	/** A component of the architecture with its layout, mappings and sub-components. */
	public static class ArchitectureComponentInfo implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The name of the component. */
		@JsonProperty("name")
		public final String name;

		/** The x coordinate of the component in the diagram. */
		@JsonProperty("x")
		private final int x;

		/** The y coordinate of the component in the diagram. */
		@JsonProperty("y")
		private final int y;

		/** The width of the component in the diagram. */
		@JsonProperty("width")
		private final int width;

		/** The height of the component in the diagram. */
		@JsonProperty("height")
		private final int height;

		/** Number of type dependencies of the component, by assessment kind. */
		@JsonProperty("dependencyCounts")
		private final Map<String, Integer> dependencyCounts;

		/** The stereotype of the component. */
		@JsonProperty("stereotype")
		private final EStereotype stereotype;

		/** The sub-components. */
		@JsonProperty("subComponents")
		private final List<ArchitectureComponentInfo> subComponents;

		/** The code mappings as pairs of (mapping type, regular expression). */
		@JsonProperty("codeMappings")
		private List<String[]> codeMappings = new ArrayList<>();

		/** A comment describing the component. */
		@JsonProperty("comment")
		private String comment;

		/** Constructor. */
		public ArchitectureComponentInfo(String name, Point position, Dimension dimension,
				Map<String, Integer> dependencyCounts, EStereotype stereotype,
				List<ArchitectureComponentInfo> subComponents) {
			this.name = name;
			this.x = position.x;
			this.y = position.y;
			this.width = dimension.width;
			this.height = dimension.height;
			this.dependencyCounts = new HashMap<>(dependencyCounts);
			this.stereotype = stereotype;
			this.subComponents = new ArrayList<>(subComponents);
		}

		/** Returns the sub-components. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			return subComponents;
		}

		/** Sets the code mappings as pairs of (mapping type, regular expression). */
		public void setCodeMappings(List<String[]> codeMappings) {
			this.codeMappings = new ArrayList<>(codeMappings);
		}

		/** Sets the comment describing the component. */
		public void setComment(String comment) {
			this.comment = comment;
		}
	}

	/** A constraint of the architecture between components matching a source and a target pattern. */
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** Pattern of the source components. */
		@JsonProperty("sourcePattern")
		private final String sourcePattern;

		/** Pattern of the target components. */
		@JsonProperty("targetPattern")
		private final String targetPattern;

		/** Constructor. */
		public ArchitectureConstraintInfo(String sourcePattern, String targetPattern) {
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
		}
	}

	/** A dependency policy between two components with the type dependencies assessed against it. */
	public static class DependencyPolicyInfo implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** Name of the source component. */
		@JsonProperty("from")
		private final String from;

		/** Name of the target component. */
		@JsonProperty("to")
		private final String to;

		/** The type dependencies between the two components. */
		@JsonProperty("dependencies")
		private final List<TypeDependencyInfo> dependencies;

		/** The tolerated type dependencies between the two components. */
		@JsonProperty("toleratedDependencies")
		private final List<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor. */
		public DependencyPolicyInfo(String from, String to, List<TypeDependencyInfo> dependencies) {
			this.from = from;
			this.to = to;
			this.dependencies = new ArrayList<>(dependencies);
		}

		/** Returns the name of the source component. */
		public String getFrom() {
			return from;
		}

		/** Returns the name of the target component. */
		public String getTo() {
			return to;
		}

		/** Returns the type dependencies between the two components. */
		public List<TypeDependencyInfo> getDependencies() {
			return dependencies;
		}

		/** Adds a tolerated type dependency. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			toleratedDependencies.add(dependency);
		}

		/**
		 * Stores the id of the finding that reports the given dependency of this policy. Dependencies not part of
		 * this policy are ignored.
		 */
		public void addFindingIdToDependency(TypeDependencyInfo dependency, String findingId) {
			for (TypeDependencyInfo candidate : dependencies) {
				if (candidate.getFrom().equals(dependency.getFrom()) && candidate.getTo().equals(dependency.getTo())) {
					candidate.findingId = findingId;
				}
			}
		}
	}

	/** A dependency between two types (or files), assessed against the policy it belongs to. */
	public static class TypeDependencyInfo implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The depending type. */
		@JsonProperty("from")
		private final String from;

		/** The type depended on. */
		@JsonProperty("to")
		private final String to;

		/** The uniform paths of the files of the depending type. */
		@JsonProperty("fromFiles")
		private final List<String> fromFiles;

		/** The uniform paths of the files of the type depended on. */
		@JsonProperty("toFiles")
		private final List<String> toFiles;

		/** Whether the dependency violates its policy. */
		@JsonProperty("violation")
		private final boolean violation;

		/** The id of the finding reporting the violation, or <code>null</code>. */
		@JsonProperty("findingId")
		private String findingId;

		/** Constructor. */
		public TypeDependencyInfo(String from, String to, List<String> fromFiles, List<String> toFiles,
				boolean violation) {
			this.from = from;
			this.to = to;
			this.fromFiles = new ArrayList<>(fromFiles);
			this.toFiles = new ArrayList<>(toFiles);
			this.violation = violation;
		}

		/** Returns the depending type. */
		public String getFrom() {
			return from;
		}

		/** Returns the type depended on. */
		public String getTo() {
			return to;
		}

		/** Returns whether the dependency violates its policy. */
		@JsonIgnore
		public boolean isViolation() {
			return violation;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return from + " -> " + to;
		}
	}
}
